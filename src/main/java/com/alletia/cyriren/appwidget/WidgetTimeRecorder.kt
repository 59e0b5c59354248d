package com.alletia.cyriren.appwidget

import app.cyriren.util.MMKVUtil

object WidgetTimeRecorder {
    private fun recordLargeTime(updateTime: Long) {
        val tsKey = AppWidgetHelper.getInstallTimeKey("large")
        if (AppWidgetHelper.getInstallTime("large") == 0L) {
            MMKVUtil.putLong(tsKey, updateTime)
        }
    }

    private fun recordVsTime(updateTime: Long) {
        val tsKey = AppWidgetHelper.getInstallTimeKey("vs")
        if (AppWidgetHelper.getInstallTime("vs") == 0L) {
            MMKVUtil.putLong(tsKey, updateTime)
        }
    }

    private fun recordSmallTime(updateTime: Long) {
        val tsKey = AppWidgetHelper.getInstallTimeKey("small")
        if (AppWidgetHelper.getInstallTime("small") == 0L) {
            MMKVUtil.putLong(tsKey, updateTime)
        }
    }

    /**
     * widgetTypes is a bit mask: 1 small, 2 large, 4 vs; other bits are ignored. Each time is
     * written only when none is stored yet, so the first record wins.
     */
    fun recordWidgetTimes(widgetTypes: Int) {
        // Backdated by 360000 ms (30 s plus 330 s, six minutes).
        val updateTime = System.currentTimeMillis() - 30000 - 330000
        val isSmall = (widgetTypes and 1) != 0
        val isLarge = (widgetTypes and 2) != 0
        val isVS = (widgetTypes and 4) != 0
        if (isSmall) recordSmallTime(updateTime)
        if (isLarge) recordLargeTime(updateTime)
        if (isVS) recordVsTime(updateTime)
    }
}
