/*
 * Reports a widget game-launch event from a game_activity_lifecycle intent when remote config
 * allows it. The intent's extra JSON names the lifecycle event and carries a uri. The name must be
 * in the configured list, the intent's data URI overrides the JSON one, and only launches whose
 * uri has from=app_widget are reported unless collect-all is on. Every failure is caught and
 * logged.
 */
package com.alletia.flutter.ids

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.gson.Gson
import com.alletia.common.log.AppLog
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.utils.SafeUriParser
import com.alletia.cyriren.utils.UserManager
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.report.TDMReportUtil

/**
 * 游戏拉起事件上报
 */
object GameLaunchEventReporter {

    /**
     * 是否开启收集所有 game lanuch event
     */
    private fun enableCollectAll(): Boolean {
        // Defaults to false, so only widget-sourced launches pass unless remote config turns this
        // on.
        return PBConfigMgr.getInstance().getBoolean("collect_all_game_launch_event", false)
    }

    /**
     * 是否关闭 game_lanuch_event
     */
    fun disableGameLaunchEvent(): Boolean {
        // Checked first in reportLaunchEvent; true stops everything before any parsing or
        // broadcast.
        return PBConfigMgr.getInstance().getBoolean("disable_game_launch_event", false)
    }

    /**
     * parseWidgetLaunchEvent
     */
    fun reportLaunchEvent(context: Context, intent: Intent) {
        try {
            if (disableGameLaunchEvent()) {
                Log.i("GameLaunchEvent", "disable _game_launch_event")
                return
            }

            val cmd = intent.getStringExtra("extra")
            if (cmd.isNullOrEmpty()) {
                AppLog.warn("GameLaunchEvent", "empty cmd")
                return
            }
            // The value is -1 when the intent has no item_pos, and it is only logged.
            val posId = intent.getIntExtra("item_pos", -1)
            AppLog.debug(
                "GameLaunchEvent",
                "action:" + intent.action + " cmdJson:" + cmd + " openid:" + UserManager.getInstance().getOpenId() + " posId:" + posId
            )
            // The refresh broadcast goes out before the name check, so it is sent even for events
            // that are rejected later.
            if (PBConfigMgr.getInstance().getBoolean("launch_trigger_refresh", false)) {
                AppWidgetHelper.sendGameLaunchBroadcast(context)
            }
            // 解析cmd
            val gson = Gson()
            // Gson fills a raw map, so a name that is not a string fails the cast below and lands
            // in the catch.
            val map = gson.fromJson(
                cmd,
                MutableMap::class.java
            ) as MutableMap<String, Any?>
            val name = map["name"] as String? ?: ""
            // With the default "onCreate,onNewIntent", the name "onNewIntent" passes while
            // "onResume" is rejected.
            val eventStr = PBConfigMgr.getInstance()
                .getString("game_launch_event", "onCreate,onNewIntent")
            // The name must equal one entry of the comma list.
            if (name.isEmpty() || !eventStr.split(",").map { it.trim() }.contains(name)) {
                AppLog.warning(
                    "GameLaunchEvent",
                    "parseWidgetLaunchEvent $name not in white list: $eventStr"
                )
                return
            }
            val uriStr = map["uri"] as String?
            var uri = SafeUriParser.parseUri(uriStr)
            // intent.data wins over the JSON uri, and if the JSON uri fails to parse, intent.data
            // alone can still supply one.
            val schemeUri = intent.data
            if (schemeUri != null) {
                uri = schemeUri
            }
            if (uri == null) {
                AppLog.warning("GameLaunchEvent", "parseWidgetLaunchEvent uri is null")
                return
            }

            val from = uri.getQueryParameter("from")
            // For example, from=app_widget always passes; from=push, or a missing from, passes
            // only when collect-all is on.
            if ("app_widget" != from && !enableCollectAll()) {
                AppLog.warning("GameLaunchEvent", "parseWidgetLaunchEvent from: $from")
                return
            }
            val uriString = uri.toString()
            val type = uri.getQueryParameter("type")
            val scence = uri.getQueryParameter("scene")
            val extra = uri.getQueryParameter("extra")
            AppLog.debug(
                "GameLaunchEvent",
                "parseWidgetLaunchEvent launch from: $from scene:$scence extra:$extra url:$uriString"
            )

            // Query values missing from the uri are interpolated as the text "null".
            val m1 = mapOf(
                "name" to "new_launch_from_widget",
                "type" to "$type",
                "scence" to "$scence",
                "extra" to "$extra"
            )
            TDMReportUtil.reportEvent3("ei", m1)
        } catch (ex: Throwable) {
            ex.printStackTrace()
            AppLog.error("GameLaunchEvent", "", ex)
        }
    }

}
