/*
 * Parses a colour string to a colour int, returning null instead of throwing when it is rejected.
 */
package com.alletia.cyriren.appwidget

import android.graphics.Color

object ColorParser {
    fun parseColor(colorStr: String): Int? {
        return try {
            return Color.parseColor(colorStr)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }
}
