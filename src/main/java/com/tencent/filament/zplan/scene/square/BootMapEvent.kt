/*
 * Event payload holding map and viewport sizes, sent under the fixed NAME string.
 */
package com.tencent.filament.zplan.scene.square

import androidx.annotation.Keep

@Keep
data class BootMapEvent(
    val mapSize: Size,
    val viewportSize: Size
) : SquareMapEvent(NAME) {
    companion object {
        const val NAME: String = "SquareMapScene.EVENT_ON_BOOT_MAP"
    }
}
