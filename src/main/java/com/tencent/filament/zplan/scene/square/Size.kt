/*
 * Pair of Float width and height; both default to 0f, so Size() has zero width and height.
 */
package com.tencent.filament.zplan.scene.square

import androidx.annotation.Keep

@Keep
data class Size(
    val width: Float = 0f,
    val height: Float = 0f,
)
