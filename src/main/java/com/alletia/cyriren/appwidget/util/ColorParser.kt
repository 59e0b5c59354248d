package com.alletia.cyriren.appwidget.util

import android.graphics.Color

/**
 * 颜色解析工具类
 */
object ColorParser {

    /**
     * 安全解析颜色字符串
     * @param colorStr 颜色字符串，如 "#FF0000" 或 "#AARRGGBB"
     * @return 解析后的颜色值，解析失败返回 null
     */
    fun parseColor(colorStr: String): Int? {
        // parseColor throws on unknown names or a bad format. Any failure gives null instead.
        return try {
            Color.parseColor(colorStr)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }
}
