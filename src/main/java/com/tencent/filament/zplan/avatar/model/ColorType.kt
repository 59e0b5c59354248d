/*
 * Names colour space ints; every value but LINEAR's 1 reads as sRGB.
 */
package com.tencent.filament.zplan.avatar.model

enum class ColorType(val value: Int) {
    SRGB(0),
    LINEAR(1);

    companion object {
        fun toColorTypeString(value: Int): String = if (value == LINEAR.value) "linear" else "sRGB"
    }
}
