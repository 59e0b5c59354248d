/*
 * Carries one object id under NAME; as a plain class rather than a data class, it compares by
 * identity, not by id.
 */
package com.tencent.filament.zplan.scene.square

import androidx.annotation.Keep

@Keep
class OnObjectAnimationLastFrameEvent(
    val id: String
) : SquareMapEvent(NAME) {

    companion object {
        const val NAME = "SquareMapScene.EVENT_ON_OBJECT_ANIMATION_LAST_FRAME"
    }
}
