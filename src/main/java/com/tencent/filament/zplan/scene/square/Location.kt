/*
 * A 2D map position whose coordinates both default to zero.
 */
package com.tencent.filament.zplan.scene.square

import androidx.annotation.Keep

@Keep
data class Location(val x: Float = 0f, val y: Float = 0f)
