/*
 * Turns an install-widget intent from a game channel into either a widget pin request or a launch
 * of the in-app widget guide. handleWidgetInstallIntent reads the route, type and scene from
 * intent extras, falls back to query parameters of the route, and records the install source. It
 * then picks a path by OS level and device checks, and launchWidgetGuide builds and opens the
 * guide URL. Reporting and saving auth info are gated by remote config booleans, and any exception
 * is only logged.
 */
package com.alletia.flutter.im.lobby

import android.content.Context
import android.content.Intent
import android.os.Build
import com.alletia.common.log.AppLog
import com.alletia.flutter.CyrirenSDK
import com.alletia.flutter.support.SnsAuthHelper
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.WidgetCommonType
import com.alletia.cyriren.appwidget.util.UniversalWidgetDispatcher
import com.alletia.cyriren.utils.DeviceUtils
import com.alletia.cyriren.utils.SafeUriParser
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.report.TDMReportUtil

object GameWidgetInstallHelper {

    /**
     * Builds the guide route from the given parameters and opens it; the log records only whether
     * openid and ticket appear (case-insensitive), never the route itself.
     */
    private fun launchWidgetGuide(context: Context, type: Int, url: String, isSamsung: Boolean = false) {
        val finalInitialRoute = SnsAuthHelper.buildAddWidgetGuideUrl(url, type, isSamsung)
        AppLog.info(TAG, "launchWidgetGuide hasOpenid:${finalInitialRoute.contains("openid", true)} hasTicket:${finalInitialRoute.contains("ticket", true)}")
        CyrirenSDK.launchClub(context, initialRoute = finalInitialRoute)
    }

    /**
     * 处理游戏渠道直接安装 Widget 的 Intent
     */
    @Deprecated("用/add_widget_guid跳转替代")
    fun handleWidgetInstallIntent(applicationContext: Context, intent: Intent) {
        runCatching {
            val initRouter = intent.getStringExtra(INSTALL_WIDGET_INIT_ROUTE)
            val isValid = SnsAuthHelper.hasOpenIdAndTicket(initRouter)
            if (!isValid) {
                AppLog.warn(TAG, "initialRoute is invalid")
            }
            // A route lacking openid and ticket still goes ahead; it is only reported, and only
            // while report_widget_invalid_auth (default true) is on.
            if (!SnsAuthHelper.hasOpenIdAndTicket(initRouter)) { // 无效唤醒流程
                if (PBConfigMgr.get().getBoolean("report_widget_invalid_auth", true)) {
                    TDMReportUtil.reportEvent3(
                        REPORT_EVENT_ID, mapOf("name" to "invalid_auth", "extra" to initRouter))
                }
            }
            // 解析type：优先从INSTALL_WIDGET_TYPE_KEY读取，如果没有则从initialRoute的query参数中解析
            var rawWidgetType = intent.getIntExtra(INSTALL_WIDGET_TYPE_KEY, -1)
            // -1 means the type extra was absent. Example: a route ending in ?type=2 yields 2,
            // while a non-numeric value throws, is logged and leaves -1.
            if (rawWidgetType == -1) {
                // 从initialRoute的query参数中解析type
                AppLog.warn(TAG, "widgetType is $rawWidgetType, parse form initialRoute: $initRouter")
                try {
                    val typeStr = SafeUriParser.getQueryParam(initRouter ?: "", "type", "0")
                    rawWidgetType = typeStr.toInt()
                } catch (e: Exception) {
                    com.alletia.common.log.AppLog.error(TAG, "parse widgetType error: ${e.message} \ninitialRoute: $initRouter")
                }
            }
            // A type still at -1 becomes the friend widget type's ordinal, so later steps never
            // see -1.
            val widgetType = if (rawWidgetType == -1) WidgetCommonType.WidgetType.TYPE_FRIEND.ordinal else rawWidgetType
            // Scene comes from the extra, then the route's scene parameter, then game_scene, each
            // tried only while the previous one gave an empty string.
            var scene = intent.getStringExtra(INSTALL_WIDGET_SCENE_KEY) ?: ""
            if (scene.isEmpty()) {
                scene = SafeUriParser.getQueryParam(initRouter ?: "", "scene")
            }
            if (scene.isEmpty()) {
                scene = SafeUriParser.getQueryParam(initRouter ?: "", "game_scene")
            }
            UniversalWidgetDispatcher.recordInstallSource(widgetType)

            // Saving SNS info needs the no_event flag (default false) and a route containing
            // openId (case-sensitive) and ticket.
            val saveUserInfo = PBConfigMgr.get().getBoolean("no_event", false)
            AppLog.info(TAG, "saveUserInfo:$saveUserInfo widgetType:$widgetType scene:$scene")
            if (initRouter?.contains("env=0") == true) {
                AppLog.info(TAG, " final widgetType:$widgetType initRouter:$initRouter")
            }
            if (saveUserInfo && initRouter?.contains("openId") == true && initRouter.contains("ticket")) {
                SnsAuthHelper.saveSnsInfo(applicationContext, initRouter)
            }
            // The provider class is used only for pinning; the converted type goes to both pinning
            // and the guide.
            val selectedProviderClass = AppWidgetHelper.getProviderClass(widgetType)
            val widgetTypeToSend = AppWidgetHelper.toDartWidgetType(widgetType)
            // android 8.0以上按设备情况进入引导页或请求固定，8.0以下进入引导页
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O up, guide devices get the guide, and other devices pin directly unless
                // they need a permission first, in which case the guide opens with isSamsung set
                // to true.
                if (DeviceUtils.isWidgetGuideDevice()) {
                    // 直接进入小组件引导页模式
                    launchWidgetGuide(applicationContext, widgetTypeToSend, SnsAuthHelper.getLegalSnsParam(initRouter))
                } else if (!DeviceUtils.isReqPermBeforePinWidget(applicationContext)) {
                    // 直接走固定流程
                    AppLog.info(TAG, "pinAppWidget")
                    AppWidgetHelper.requestPinWidget(applicationContext, selectedProviderClass, widgetTypeToSend)
                } else {
                    // 进入小组件引导页模式，提醒先开启权限
                    launchWidgetGuide(applicationContext, widgetTypeToSend, SnsAuthHelper.getLegalSnsParam(initRouter), true)
                }
                // Only this path reports, sending the unconverted widgetType under the key scence.
                TDMReportUtil.reportEvent3(REPORT_EVENT_ID,
                    mapOf("name" to "game_install_widget",
                        "type" to widgetType.toString(),
                        "scence" to scene)
                )
            } else {
                // Below O the raw route is passed instead of getLegalSnsParam's result.
                launchWidgetGuide(applicationContext, widgetTypeToSend, initRouter ?: "")
            }
        }.onFailure {
            it.printStackTrace()
            AppLog.exception(TAG, "", it)
        }
    }

    private const val TAG = "GameWidgetInstallHelper"
    private const val REPORT_EVENT_ID = "ei"
    /**
     * Intent extra keys read by the handler.
     */
    private const val INSTALL_WIDGET_TYPE_KEY = "game_req_widget_type"
    private const val INSTALL_WIDGET_SCENE_KEY = "scene"
    private const val INSTALL_WIDGET_INIT_ROUTE = "init_router"
}
