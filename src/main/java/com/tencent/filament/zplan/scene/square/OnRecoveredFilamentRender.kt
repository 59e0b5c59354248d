/*
 * Event with no payload; only the NAME it passes to SquareMapEvent tells it apart.
 */
package com.tencent.filament.zplan.scene.square

import androidx.annotation.Keep

@Keep
class OnRecoveredFilamentRender : SquareMapEvent(NAME) {

    companion object {
        const val NAME = "SquareMapScene.EVENT_RECOVERED_FILAMENT_RENDER"
    }
}
