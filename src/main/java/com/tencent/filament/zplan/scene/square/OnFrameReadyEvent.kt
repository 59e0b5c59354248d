/*
 * Frame-ready event: the pixels and pixelsSize fields are Long values, paired with integer width
 * and height and tagged with NAME.
 */
package com.tencent.filament.zplan.scene.square

import androidx.annotation.Keep

@Keep
data class OnFrameReadyEvent(
    val pixels: Long,
    val pixelsSize: Long,
    val width: Int,
    val height: Int
) : SquareMapEvent(NAME) {

    companion object {
        const val NAME = "SquareMapScene.EVENT_FRAME_READY"
    }
}
