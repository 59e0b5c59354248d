/*
 * Data event wrapping a single ViewportInfo, passed to SquareMapEvent under NAME.
 */
package com.tencent.filament.zplan.scene.square

import androidx.annotation.Keep

@Keep
data class OnViewportChangedEvent(
    val viewport: ViewportInfo,
) : SquareMapEvent(NAME) {

    companion object {
        const val NAME = "SquareMapScene.EVENT_ON_VIEWPORT_CHANGED"
    }
}
