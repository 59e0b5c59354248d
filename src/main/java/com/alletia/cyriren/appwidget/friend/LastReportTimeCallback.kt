/*
 * Records the current time under the given key when a report finishes, whether it succeeded or
 * not.
 */
package com.alletia.cyriren.appwidget.friend

import app.cyriren.util.MMKVUtil
import com.alletia.cyriren.utils.report.QAPMReport

class LastReportTimeCallback(private val key: String) : QAPMReport.ReportCallback {
    override fun onResult(success: Boolean, message: String) {
        MMKVUtil.putLong(key, System.currentTimeMillis())
    }
}
