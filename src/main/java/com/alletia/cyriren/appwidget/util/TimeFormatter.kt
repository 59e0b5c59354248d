/*
 * Formats an epoch-millisecond timestamp as a 24-hour HH:mm:ss clock string in the default time
 * zone.
 */
package com.alletia.cyriren.appwidget.util

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Date

object TimeFormatter {
    @SuppressLint("SimpleDateFormat")
    fun formatTime(timeStamp: Long): String {
        return SimpleDateFormat("HH:mm:ss").format(Date(timeStamp))
    }
}
