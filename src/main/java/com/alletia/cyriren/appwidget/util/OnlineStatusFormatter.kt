/*
 * Turns the time elapsed since requestUpTs (epoch milliseconds) into a localized online-status
 * text in days, hours or minutes, with days capped at 3.
 */
package com.alletia.cyriren.appwidget.util

import android.content.Context
import com.alletia.cyriren.appwidget.StringRes
import java.util.Calendar

/**
 * 在线状态文本格式化工具类
 */
object OnlineStatusFormatter {
    fun formatOnlineStatus(context: Context, requestUpTs: Long): String {
        val curCalendar: Calendar = Calendar.getInstance()
        val ts: Long = curCalendar.time.time - requestUpTs
        val onlineTips: String
        // Thresholds are in milliseconds. Over 3 days always shows 3. Over 1 day shows whole days,
        // so 200,000,000 ms gives 2. Over 1 hour shows whole hours, so 18,000,000 ms gives 5.
        if (ts > 259200000L) {
            onlineTips = String.format(context.getString(StringRes.staus_online_d), 3)
        } else if (ts > 86400000L && ts <= 259200000L) {
            onlineTips = String.format(
                context.getString(StringRes.staus_online_d),
                ts / 86400000L
            )
        } else if (ts >= 3600001L && ts <= 86400000L) {
            onlineTips = String.format(
                context.getString(StringRes.staus_online_h),
                ts / 3600000L
            )
        } else {
            // Up to exactly one hour, including 3,600,000 ms, counts minutes, and anything under a
            // minute is shown as 1.
            val m: Long = ts / 60000L
            onlineTips = String.format(
                context.getString(StringRes.staus_online_m),
                if (m == 0L) 1L else m
            )
        }
        return onlineTips
    }
}
