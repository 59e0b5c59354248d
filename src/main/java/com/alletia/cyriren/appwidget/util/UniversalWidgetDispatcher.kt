/*
 * Handles widget-install requests that arrive in an intent's init_router extra.
 * interceptWidgetInstall checks a remote switch and requires the route path to be
 * /add_widget_guide. applyInstallRoute then resolves the widget type and scene, stores the request
 * in MMKV under install_source and reports an event. It then either asks for the widget to be
 * pinned or rewrites init_router to a guide URL. getQuickInstallTimestamp later reads the same
 * record to link a newly added widget to that request.
 */
package com.alletia.cyriren.appwidget.util

import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.annotation.Keep
import com.google.gson.Gson
import com.alletia.common.log.AppLog
import com.alletia.flutter.support.SnsAuthHelper
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType
import com.alletia.cyriren.utils.DeviceUtils
import com.alletia.cyriren.utils.MmkvUtil
import com.alletia.cyriren.utils.SafeUriParser
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.report.TDMReportUtil
import kotlin.collections.mapOf
import kotlin.math.abs

object UniversalWidgetDispatcher {
    private const val TAG = "WidgetDispatcher"

    @Keep
    class WidgetInstallReqInfo {
        var reqInstallTs: Long = 0L
        var widgetType = 0
    }

    /**
     * Returns the stored request time when the last record has this type and lies within the
     * configured window (default 10,000 ms). Otherwise, and on an empty record or a parse error,
     * it returns -1. For example, type 2 recorded at T and read with type 2 at T+4,000 gives T,
     * while at T+12,000 it gives -1.
     */
    fun getQuickInstallTimestamp(type: Int): Long {
        try {
            val json: String = MmkvUtil.getString("install_source", "")?:""
            if (json.isNotEmpty()) {
                val installReqInfo: WidgetInstallReqInfo =
                    Gson().fromJson(json, WidgetInstallReqInfo::class.java)
                val storeWidgetType: Int = installReqInfo.widgetType
                val reqInstallTs: Long = installReqInfo.reqInstallTs
                val interval: Int = PBConfigMgr.getInstance().getInt("quick_install_interval", 10 * 1000)
                if (storeWidgetType == type
                    && abs(System.currentTimeMillis() - reqInstallTs) < interval
                ) {
                    AppLog.info(TAG, "quick install, type: $storeWidgetType")
                    return reqInstallTs
                }
                AppLog.debug(
                    TAG,
                    "param widgetType: $type, store widgetType:$storeWidgetType "
                            + "ts: ${System.currentTimeMillis() - reqInstallTs} quickInstallInterval:$interval"
                )
            }
        } catch (e: Exception) {
            AppLog.error(TAG, "isQuickInstall e:$e")
        }
        return -1
    }

    /**
     * Returns true only when applyInstallRoute issued a pin request. The switch being off, a
     * non-guide route or any thrown error give false, and the caller keeps handling the intent,
     * whose init_router may have been rewritten.
     */
    fun interceptWidgetInstall(context: Context, intent: Intent): Boolean {
        try {
            if (!PBConfigMgr.getInstance().getBoolean("universal_widget_api", true)) {
                AppLog.info(TAG, "use old widget api")
                return false
            }

            val initialRoute: String? = intent.getStringExtra("init_router")
            val installReqUri: Uri? = parseInstallRequestUri(initialRoute?:"")

            if (installReqUri == null) {
                AppLog.warn(TAG, "not widget install request")
                return false
            }
            return applyInstallRoute(context, intent)
        } catch (e: Throwable) {
            AppLog.error(TAG, "isWidgetInstallRequest e:$e")
        }
        return false
    }

    private fun applyInstallRoute(context: Context, intent: Intent): Boolean {
        try {
            val initialRoute: String? = intent.getStringExtra("init_router")
            if (!SnsAuthHelper.hasOpenIdAndTicket(initialRoute)) {
                AppLog.warn(TAG, "initialRoute is invalid")
            }

            // The type comes from the game_req_widget_type extra, then the route's type query
            // value with default "0", then TYPE_FRIEND. Because of that default, the friend
            // fallback applies only when parsing throws or the value is -1.
            var widgetType = intent.getIntExtra("game_req_widget_type", -1)
            if (widgetType == -1) {
                AppLog.warn(TAG, "widgetType is $widgetType, parse form initialRoute: $initialRoute")
                try {
                    widgetType = SafeUriParser.getQueryParam(initialRoute?:"", "type", "0").toInt()
                } catch (e: Exception) {
                    AppLog.error(TAG,"parse widgetType error: ${e.message} \ninitialRoute: $initialRoute")
                }
            }

            if (widgetType == -1) {
                widgetType = WidgetType.TYPE_FRIEND.ordinal
            }

            // The scene comes from the scence extra, then the scene query value, then game_scene.
            // It may stay null or empty and is reported that way.
            var scene: String? = intent.getStringExtra("scence")
            if (scene.isNullOrEmpty()) {
                scene = SafeUriParser.getQueryParam(initialRoute?:"", "scene")
            }
            if (scene.isNullOrEmpty()) {
                scene = SafeUriParser.getQueryParam(initialRoute?:"", "game_scene")
            }
            // Recorded before any pin request so that getQuickInstallTimestamp can match the
            // widget added afterwards.
            recordInstallSource(widgetType)
            val saveUserInfo = PBConfigMgr.getInstance().getBoolean("no_event", true)
            AppLog.info(TAG, "saveUserInfo:$saveUserInfo scene:$scene")
            initialRoute?.let {
                if (it.contains("env=0")) {
                    AppLog.info(TAG, " final widgetType:$widgetType initRouter:$initialRoute");
                }
            }
            // Remote flag no_event, true by default, allows saving SNS info. The openid test
            // ignores case, while the original route string is what gets saved.
            if (saveUserInfo && initialRoute != null) {
                val initRouterLowerCase: String = initialRoute.lowercase()
                if (initRouterLowerCase.contains("openid")) {
                    SnsAuthHelper.saveSnsInfo(context, initialRoute)
                }
            }
            val clsProvider: Class<out AppWidgetProvider> =
                AppWidgetHelper.getProviderClass(widgetType)
            val dartWidgetType: Int = AppWidgetHelper.toDartWidgetType(widgetType)
            TDMReportUtil.reportEvent3(
                "ei",
                mapOf(
                    "name" to "new_game_install_widget",
                    "type" to widgetType.toString(),
                    "scence" to scene
                )
            )
            // Direct pinning is tried only on API 26 or later and on devices not marked for the
            // widget guide. Other devices get the same guide-URL rewrite and false result as the
            // permission case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !DeviceUtils.isWidgetGuideDevice()
            ) {
                // Devices that need a permission first get init_router replaced by a guide URL
                // built from the route's SNS parameters. Returning false tells the caller to open
                // that route instead of pinning.
                if (DeviceUtils.isReqPermBeforePinWidget(context)) {
                    val legalParam = SnsAuthHelper.getLegalSnsParam(initialRoute)
                    val finalInitRoute: String = SnsAuthHelper.buildAddWidgetGuideUrl(
                        legalParam, dartWidgetType, false
                    )
                    AppLog.info(TAG, "needPermGuide hasTicket:${finalInitRoute.contains("ticket", true)}")
                    intent.putExtra("init_router", finalInitRoute)
                    return false
                } else {
                    AppWidgetHelper.requestPinWidget(context, clsProvider, dartWidgetType)
                    return true
                }
            } else {
                val legalParam = SnsAuthHelper.getLegalSnsParam(initialRoute)
                val finalInitRoute: String =
                    SnsAuthHelper.buildAddWidgetGuideUrl(legalParam, dartWidgetType, false)
                AppLog.info(TAG, "isDeviceInWhiteList hasTicket:${finalInitRoute.contains("ticket", true)}")
                intent.putExtra("init_router", finalInitRoute)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            AppLog.exception(TAG, "", e)
        }
        return false
    }

    /**
     * Gives the parsed Uri only when its path is exactly /add_widget_guide; an unparsable route or
     * any other path gives null. The type value is read for logging only.
     */
    private fun parseInstallRequestUri(initialRoute: String): Uri? {
        val uri: Uri? = SafeUriParser.parseUri(initialRoute)
        if (uri == null) {
            return null
        }
        val path: String? = uri.path
        val type: String? = uri.getQueryParameter("type")
        AppLog.debug(TAG, "isWidgetInstallRequest path:$path type:$type")

        return if (path != null && "/add_widget_guide" == path) {
            uri
        } else null
    }

    /**
     * Overwrites the single install_source record, so only the latest request is kept. Write
     * failures are logged and ignored.
     */
    fun recordInstallSource(type: Int) {
        try {
            val info = WidgetInstallReqInfo()
            info.widgetType = type
            info.reqInstallTs = System.currentTimeMillis()
            val json: String = Gson().toJson(info)
            MmkvUtil.putString("install_source", json)
            AppLog.info(TAG, "recordInstallSourceInfo: $json")
        } catch (e: Exception) {
            AppLog.error(TAG, "writeInstallSourceInfo e:$e")
        }
    }
}
