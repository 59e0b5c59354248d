/*
 * Receives refresh broadcasts from alarms, user actions, permission checks and auth changes, and
 * turns them into widget data requests. If no widget is installed, it cancels all alarms and
 * stops. Page actions only send an update broadcast. For the four refresh actions, it works out a
 * task source and chooses a route from two config flags: wake-lock requests, a per-widget manual
 * dispatch, direct async refreshes, a one-time work item, or the GameDataReqService request queue.
 * Other actions do nothing beyond the page, alarm and manual side steps.
 */
package com.alletia.cyriren.appwidget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alletia.common.log.Logger2
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType
import com.alletia.cyriren.appwidget.friend.FriendReqService
import com.alletia.cyriren.appwidget.pk.PkInfoReqService
import com.alletia.cyriren.appwidget.util.WidgetReqDispatcher
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.report.TDMReportUtil
import java.util.HashMap

/**
 * 监听用户的行为，模拟用户刷数据
 */
class UserActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        try {
            // Without any widget, stale alarms would keep waking the app, so they are all
            // cancelled.
            if (!AppWidgetHelper.hasAnyWidget(context)) {
                Logger2.warn("UserActionReceiver", "app widget was not installed, cancel alarm")
                WidgetAlarmManager.cancelAll(context)
                return
            }


            val action = intent?.action
            // A missing "from" becomes an empty string, so the comparisons below never see null.
            val from = intent?.getStringExtra("from") ?: ""
            val isManualRefresh = from == "manual"

            val customReqWithWakeLock =
                PBConfigMgr.getInstance().optBool("widget_req_wakelock", false)

            val workFirst = PBConfigMgr.getInstance().optBool("worker_first", false)

            Logger2.info(
                "UserActionReceiver", "action: $action from:$from manualRefresh:$isManualRefresh " +
                        " workFirst:$workFirst customReqWithWakeLock:$customReqWithWakeLock"
            )

            // 页面处理一类单独分开处理
            if (PageHelper.isPageAction(from)) {
                GameDataReqService.HELPER.sendUpdateBroadcast(
                    context,
                    null,
                    WidgetType.TYPE_FRIEND,
                    from,
                    false
                )
                return
            }

            // 客户端的定时器回调，重新注册定时器
            if (from == "alarm") {
                // Re-registering on each alarm callback keeps the schedule going.
                WidgetAlarmManager.startRegisterJob(context)
            }

            // 手动刷新
            if (isManualRefresh) {
                // Manual refresh sends the same broadcast with true and then goes on to the
                // refresh routing below.
                GameDataReqService.HELPER.sendUpdateBroadcast(
                    context,
                    null,
                    WidgetType.TYPE_FRIEND,
                    from,
                    true
                )
            }

            val origin = intent?.getStringExtra("origin") ?: ""
            val authChanged = action == "com.alletia.cyriren.auth_changed"

            // The "origin" extra says where the manual tap came from and is used only in this
            // report.
            if (from == "manual") {
                val map = HashMap<String, String>()
                map["name"] = "manual_refresh"
                map["extra"] = origin
                map["third_code"] = from
                TDMReportUtil.reportEvent3("ei", map)
            }

            when (action) {

                // widget 权限查询
                // 不加入队列，马上执行查询, 刷挑战赛排行榜、强敌榜
                "com.alletia.cyriren.widget_perm_check",

                // 用户操作
                "com.alletia.cyriren.refresh_data",

                // 定时器触发的数据刷新
                "com.alletia.cyriren.alarm_refresh_data",

                // 授权信息
                "com.alletia.cyriren.auth_changed" -> {
                    // 刷新桌面所有的信息
                    val taskFrom = when {
                        // The first matching case wins, so an alarm action with from "manual"
                        // gives "manual" and does not save the refresh time.
                        isManualRefresh -> "manual"
                        authChanged -> "auth_change"
                        action == "com.alletia.cyriren.alarm_refresh_data" -> {
                            // Only alarm refreshes update the time that
                            // PermissionHintAssistant.shouldShowHint measures its interval from.
                            PermissionHintAssistant.saveLastRefreshTime()
                            "alarm"
                        }
                        action == "com.alletia.cyriren.widget_perm_check" -> "perm_check"
                        else -> from
                    }

                    // The wake-lock route is used only when worker_first is off, so worker_first
                    // wins when both flags are set.
                    if (!workFirst && customReqWithWakeLock) {
                        FriendReqService.refreshDataAsyncWithWakeLock(context, taskFrom)
                        PkInfoReqService.refreshDataAsyncWithWakeLock(context, taskFrom)
                    } else {
                        // 手动刷新 或者widget刷新查询，直接不用任务队列机制
                        // 这里并不考虑，开启某些后台定时任务的参数
                        // The shop and battle widgets name their type on their refresh button.
                        val widgetType = WidgetType.values().getOrNull(intent?.getIntExtra("widget_type_ordinal", -1) ?: -1)
                        // A missing ordinal gives -1, and any index outside the enum makes
                        // getOrNull return null, which sends the request to the next branches.
                        if (isManualRefresh && (widgetType == WidgetType.TYPE_COMMERCIAL || widgetType == WidgetType.TYPE_BATTLE)) {
                            WidgetReqDispatcher.dispatchManualRefresh(context, widgetType, intent?.getIntExtra("widgetId", 0) ?: 0, taskFrom)
                        } else if (isManualRefresh || action == "com.alletia.cyriren.widget_perm_check") {
                            // Manual refreshes of other widget types and permission checks bypass
                            // the queue and fetch friend and PK data at once.
                            FriendReqService.refreshDataAsync(context, taskFrom)
                            PkInfoReqService.refreshDataAsync(context, taskFrom)
                        } else if (workFirst) {
                            WidgetAlarmManager.enqueueOneTimeWork(context, taskFrom)
                        } else {
                            // Without either flag, alarm, auth and plain user refreshes go into
                            // the request queue, tagged with the task source.
                            val service = Intent("com.alletia.cyriren.refresh_data")
                            service.putExtra("from", taskFrom)
                            GameDataReqService.HELPER.enqueueRequest(context, service)
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            Logger2.error("UserActionReceiver", "onReceive", t)
        }
    }
}
