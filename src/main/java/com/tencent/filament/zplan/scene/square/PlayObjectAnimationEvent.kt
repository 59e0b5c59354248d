/*
 * Event with no payload, identified only by the NAME it passes to SquareMapEvent.
 */
package com.tencent.filament.zplan.scene.square

import androidx.annotation.Keep

@Keep
class PlayObjectAnimationEvent : SquareMapEvent(NAME) {

    companion object {
        const val NAME = "SquareMapScene.EVENT_PLAY_OBJECT_ANIMATION"
    }
}
