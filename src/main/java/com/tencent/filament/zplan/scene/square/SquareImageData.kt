/*
 * Holds one image path, and @Keep protects the class from shrinker removal.
 */
package com.tencent.filament.zplan.scene.square

import androidx.annotation.Keep

@Keep
data class SquareImageData(val imagePath: String)
