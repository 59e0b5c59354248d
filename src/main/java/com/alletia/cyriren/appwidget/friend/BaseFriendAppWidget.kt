/*
 * Renders the friend widget from the cached WidgetReply by checking four states in a fixed order:
 * logged in with a cache request, logged out, network error, then normal content. Each state
 * toggles the content, error and no-role layouts, binds taps through AppWidgetHelper and
 * AppWidgetHelper2, and pushes the RemoteViews through AppWidgetManager. Refreshing goes through
 * FriendReqService, and Gson turns raw reply text into a WidgetReply.
 */
package com.alletia.cyriren.appwidget.friend

import android.appwidget.AppWidgetManager
import android.content.Context
import android.text.format.DateUtils
import android.view.View
import android.widget.RemoteViews
import com.google.gson.Gson
import com.alletia.common.log.Logger2
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.AppWidgetHelper2
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.BaseAppWidget
import com.alletia.cyriren.appwidget.CyrirenAppSmallWidget
import com.alletia.cyriren.appwidget.PageHelper
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.utils.report.TDMReportUtil
import app.cyriren.util.MMKVUtil

abstract class BaseFriendAppWidget : BaseAppWidget<WidgetReply>() {
    override fun renderWidget(
        isLoginOut: Boolean,
        isRequestWithCache: Boolean,
        remoteViews: RemoteViews,
        context: Context,
        appWidgetId: Int,
        isError: Boolean,
        from: String?
    ) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val isSmallWidget = this is CyrirenAppSmallWidget
        // Reports an empty friend list at most once per calendar day. The stored timestamp is
        // checked with DateUtils.isToday and rewritten only when it is not from today. A failure
        // here is logged and does not stop rendering.
        try {
            val empty = getWidgetReply()?.friends?.list.isNullOrEmpty()
            if (empty) {
                Logger2.error("BaseAppWidget", "widget friends is empty")
                val foundToday = DateUtils.isToday(MMKVUtil.getLong("empty_friends_widget"))
                if (!foundToday) {
                    MMKVUtil.putLong("empty_friends_widget", System.currentTimeMillis())
                    TDMReportUtil.reportEvent("ei", mapOf("name" to "empty_friends","scence" to "BaseAppWidget"))
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger2.exception("BaseAppWidget", "", e)
        }
        val friendList = getWidgetReply()?.friends?.list
        val empty = friendList.isNullOrEmpty()

        Logger2.debug(
            "BaseAppWidget",
            "onBindRemoteViewEvent friends is empty:" + empty
        )
        // step1,优先处理未登录and 有缓存
        if (!isLoginOut && isRequestWithCache) {
            // This branch comes before the error check, so a logged-in cache render goes to
            // updateWidgetViews even when isError is true.
            updateWidgetViews(
                remoteViews,
                context,
                appWidgetId,
                isLoginOut,
                appWidgetManager,
                isError,
                isRequestWithCache
            )
            return
        }
        // step2,处理未登录
        if (isLoginOut) {
            remoteViews.setViewVisibility(IdRes.widget_content_layout, View.GONE)
            remoteViews.setViewVisibility(IdRes.net_error_layout, View.GONE)
            remoteViews.setViewVisibility(IdRes.no_role_layout, View.VISIBLE)
            // Taps go to the config's defaultJump, which is null when no reply is cached.
            val jump = getWidgetReply()?.config?.defaultJump
            AppWidgetHelper2.bindGameIntent(
                context, appWidgetId, true, remoteViews,
                jump,
                isSmallWidget
            )
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
            return
        }
        // step3，显示网络异常
        if (isError) {
            remoteViews.setViewVisibility(IdRes.widget_content_layout, View.GONE)
            remoteViews.setViewVisibility(IdRes.net_error_layout, View.VISIBLE)
            remoteViews.setViewVisibility(IdRes.no_role_layout, View.GONE)
            // The empty flag is passed along so the refresh binding knows whether friend data
            // exists.
            AppWidgetHelper.bindRefreshEvent(
                context, appWidgetId, remoteViews,
                WidgetType.TYPE_FRIEND, true, false, PageHelper.isPageAction(from),
                empty
            )
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
            return
        }
        // step4，正常展示
        Logger2.debug("BaseAppWidget", "${getWidgetName()} show widget content for $appWidgetId")
        remoteViews.setViewVisibility(IdRes.widget_content_layout, View.VISIBLE)
        remoteViews.setViewVisibility(IdRes.net_error_layout, View.GONE)
        remoteViews.setViewVisibility(IdRes.no_role_layout, View.GONE)
        remoteViews.setViewVisibility(IdRes.bg, View.VISIBLE)
        Logger2.debug(
            "BaseAppWidget", "hide listview based on empty friends:${
                empty
            } " +
                    "size:${friendList?.size}"
        )

        var jump: String? = null
        // With no cached reply the list is left unbound, but the layouts above are still shown.
        if (getWidgetReply() != null) {
            jump = getWidgetReply()?.config?.defaultJump
            AppWidgetHelper2.bindFriendList(
                context,
                remoteViews,
                appWidgetId,
                getWidgetReply()!!,
                isSmallWidget,
                from ?: ""
            )
        } else {
            Logger2.warn("BaseAppWidget", "empty friend data from:$from appWidgetId:$appWidgetId")
        }
        // When normal_update_widget is off, the small widget gets no update in this state, because
        // the push below runs only for the large widget.
        if (WidgetConfigMgr.optBool("normal_update_widget", true)) {
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        }

        // bind friends jump
        if (!isSmallWidget) {
            // 绑定标题跳转
            val titleJump = getWidgetReply()?.activity?.jump
            AppWidgetHelper2.bindGameIntent(
                context, appWidgetId, false, remoteViews, titleJump,
                false, true
            )
            // 绑定缺省页跳转
            AppWidgetHelper2.bindGameIntent(
                context, appWidgetId, false, remoteViews,
                jump,
                isSmallWidget
            )

            AppWidgetHelper.bindRefreshEvent(
                context, appWidgetId, remoteViews, WidgetType.TYPE_FRIEND, false,
                false, PageHelper.isPageAction(from),
                empty
            )
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        }
    }

    /**
     * getContext() must not be null here, or !! throws.
     */
    override fun refreshData() {
        FriendReqService.refreshDataAsync(
            getContext()!!,
            "update_widget_data"
        )
    }

    /**
     * A null body gives null; malformed JSON throws from Gson to the caller.
     */
    override fun parseReply(body: String?): WidgetReply? {
        return body?.run {
            return Gson().fromJson(body, WidgetReply::class.java)
        }
    }
}
