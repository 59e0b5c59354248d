/*
 * Sends widget-related report events under one event id. reportLaunchFromWidget parses the
 * launching intent's url with parseLaunchUri and reports only launches whose from value is
 * app_widget. reportInstalledWidgets reports installed widget types at most once per calendar day
 * and keeps the last report time in MMKV. Both swallow exceptions through runCatching.
 */
package com.alletia.flutter.im.lobby

import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import com.alletia.common.log.AppLog
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.utils.MmkvUtil
import com.alletia.cyriren.utils.SafeUriParser
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.report.TDMReportUtil

/**
 * 负责桌面小组件相关的上报逻辑。
 */
object WidgetReportHelper {

    fun reportLaunchFromWidget(intent: Intent) {
        runCatching {
            val rawUrl = intent.getStringExtra("url")
            // Because runCatching is inline, the return below exits reportLaunchFromWidget itself;
            // a null url gives a null from and ends there.
            val (fromParam, typeParam, sceneParam) = parseLaunchUri(rawUrl)
            val uri = SafeUriParser.parseUri(rawUrl)
            if (fromParam != "app_widget") {
                AppLog.error(TAG, "reportLaunchFromWidget not launch from widget, return")
                return
            }
            // extra is read only from the parsed URI, with no text fallback, and is empty when
            // missing.
            val extraParam = uri?.getQueryParameter("extra").orEmpty()
            AppLog.info(TAG, "reportLaunchFromWidget launch from widget, extra:$extraParam uri:$uri")
            val params = hashMapOf<String, String>().apply {
                put("name", "launch_from_widget")
                put("type", typeParam.orEmpty())
                put("scence", sceneParam.orEmpty())
                put("extra", extraParam)
            }
            TDMReportUtil.reportEvent3(REPORT_EVENT_ID, params)
        }.onFailure { it.printStackTrace() }
    }

    fun reportInstalledWidgets(context: Context) {
        runCatching {
            val lastReportInstallTime = MmkvUtil.getLong(KEY_LAST_REPORT_INSTALL_TIME)
            val enabled = PBConfigMgr.get().getBoolean(CONFIG_REPORT_INSTALLED_WIDGET, true)
            // Skips when config disables it or when the stored time falls on today.
            if (!enabled || DateUtils.isToday(lastReportInstallTime)) {
                return
            }
            val widgetType = AppWidgetHelper.getInstalledWidgetTypes(context)
            // A result of zero reports nothing, but the time is still stored below, so the check
            // is not repeated until another day.
            if (widgetType > 0) {
                val params = hashMapOf<String, String>().apply {
                    put("name", "installed_widget")
                    put("type", widgetType.toString())
                }
                TDMReportUtil.reportEvent3(REPORT_EVENT_ID, params)
            }
            // The time is written only after a run without exceptions, so after a failure the next
            // call tries again the same day.
            MmkvUtil.putLong(KEY_LAST_REPORT_INSTALL_TIME, System.currentTimeMillis())
        }.onFailure {
            it.printStackTrace()
            AppLog.exception(TAG, "", it)
        }
    }

    /**
     * Each value comes from the URI query first; when it is blank and the raw text contains key=,
     * it is extracted from the text instead. Example: if parsing yields no URI, a url with
     * from=app_widget&type=3 still gives from and type through text extraction.
     */
    fun parseLaunchUri(rawUrl: String?): Triple<String?, String?, String?> {
        val uri = SafeUriParser.parseUri(rawUrl)
        // 先尝试从URI的query参数中获取
        var from = uri?.getQueryParameter("from")
        var type = uri?.getQueryParameter("type")
        var scene = uri?.getQueryParameter("scene")
        
        // 如果从query中获取不到，再尝试从 url 文本中解析（fallback方案）
        if ((from.isNullOrBlank()) && rawUrl?.contains("from=") == true) {
            from = SafeUriParser.extractQueryParam(rawUrl, "from")
        }
        if ((type.isNullOrBlank()) && rawUrl?.contains("type=") == true) {
            type = SafeUriParser.extractQueryParam(rawUrl, "type")
        }
        // The text fallback for scene looks for the key scence, not scene.
        if ((scene.isNullOrBlank()) && rawUrl?.contains("scence=") == true) {
            scene = SafeUriParser.extractQueryParam(rawUrl, "scence")
        }
        
        AppLog.info(TAG, "parseLaunchEvent launch from: from: $from scene:$scene url:$rawUrl")
        return Triple(from, type, scene)
    }

    private const val TAG = "WidgetReportHelper"
    private const val REPORT_EVENT_ID = "ei"
    /**
     * MMKV key holding the last installed-widget report time in milliseconds.
     */
    private const val KEY_LAST_REPORT_INSTALL_TIME = "last_report_install_time"
    private const val CONFIG_REPORT_INSTALLED_WIDGET = "report_installed_widget"
}
