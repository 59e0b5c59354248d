/*
 * Battle-record home-screen widget built on BaseAppWidget. refreshData starts an async fetch
 * through BattleReqService, parseReply decodes the JSON with Gson, and filterContent swaps in the
 * cached response when fresh content is empty. buildRemoteViews then checks its states in order:
 * no auth, network error, loading, and full content. Each branch pushes its views to
 * AppWidgetManager itself before returning them, so the widget updates even if the caller does
 * nothing further with the result.
 */
package com.alletia.cyriren.appwidget.battle

import android.appwidget.AppWidgetManager
import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import com.google.gson.Gson
import com.alletia.avif.WidgetImageLoader
import com.alletia.common.log.AppLog
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.BaseAppWidget
import com.alletia.cyriren.appwidget.GameDataReqService
import com.alletia.cyriren.appwidget.PageHelper
import com.alletia.cyriren.appwidget.R
import com.alletia.cyriren.appwidget.WidgetAlarmManager
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType
import com.alletia.cyriren.appwidget.battle.Battle.BattleWidgetReply
import com.alletia.cyriren.appwidget.battle.Battle.CBRWidgetStat
import com.alletia.cyriren.appwidget.util.WidgetErrorClickBinder
import com.alletia.cyriren.utils.UserManager
import com.alletia.cyriren.utils.report.TDMReportUtil

class CyrirenBattleWidget : BaseAppWidget<BattleWidgetReply>() {
    override fun getWidgetName(): String {
        return "battle"
    }

    override fun getWidgetType(): WidgetType {
        return WidgetType.TYPE_BATTLE
    }

    override fun refreshData() {
        // The alarm is marked as triggered before the fetch starts; getContext()!! throws if no
        // context is set.
        WidgetAlarmManager.markAlarmTriggered()
        BattleReqService().refreshDataAsync(getContext()!!, "update_widget_data")
    }

    override fun parseReply(content: String?): BattleWidgetReply? {
        // Gson returns null for null content, which then reaches buildRemoteViews as a null reply.
        return Gson().fromJson<BattleWidgetReply>(content, BattleWidgetReply::class.java)
    }

    override fun filterContent(content: String?, appWidgetId: Int): String? {
        // if content is empty, then use cache
        val cachedContent = GameDataReqService.getCachedResponse(WidgetType.TYPE_BATTLE)
        var newContent = content
        // The cache is used only when fresh content is null or empty and the cache is not empty;
        // otherwise content passes through unchanged, even when both are empty.
        if (content.isNullOrEmpty() && cachedContent.isNotEmpty()) {
            // The log line includes the whole cached body and is written only when env is 0.
            if (UserManager.instance.env == 0) {
                AppLog.info("BaseAppWidget", "${getWidgetName()} use cached widget reply for $appWidgetId  cache:$cachedContent")
            }
            newContent = cachedContent
        }
        return newContent
    }

    override fun buildRemoteViews(
        context: Context,
        noAuth: Boolean,
        appWidgetId: Int,
        reply: BattleWidgetReply?,
        showLoadingStatus: Boolean,
        from: String
    ): RemoteViews {
        AppLog.info("BaseAppWidget", "${getWidgetType()} getRemoteViews from:$from showLoadingStatus:$showLoadingStatus")
        if (noAuth) {
            AppLog.info("BaseAppWidget", "${getWidgetType()} bindNoAuth")
            val views = RemoteViews(
                context.packageName,
                R.layout.widget_no_role_layout_large
            )
            views.setViewVisibility(R.id.no_role_layout, View.VISIBLE)

            WidgetErrorClickBinder.bindErrorClickAction(context, appWidgetId, views, false, true, WidgetType.TYPE_BATTLE)
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
            return views
        }

        val fromPage = PageHelper.isPageAction(from)
        // Page-originated updates report the switch status and force the reply's curStat to
        // Normal, changing the passed reply before it is bound below.
        if (fromPage) {
            val extra = Gson().toJson(mapOf("status" to "1"))
            TDMReportUtil.reportEvent("ei", mapOf("name" to "widget_switch_status", "extra" to extra))
            if (reply != null) {
                reply.curStat = CBRWidgetStat.Normal
            }
        }

        // The network error view appears only with no network, no reply and no loading request;
        // with a reply, the stale data is shown instead.
        val showNetError: Boolean = AppWidgetHelper.isNetworkUnavailable(context) && reply == null && !showLoadingStatus
        if (showNetError) {
            AppLog.info("BaseAppWidget", "${getWidgetType()} bindNetError")
            val views = RemoteViews(
                context.packageName,
                R.layout.widget_net_error_layout_large
            )
            views.setViewVisibility(R.id.net_error_layout, View.VISIBLE)

            WidgetErrorClickBinder.bindErrorClickAction(context, appWidgetId, views, true, false, WidgetType.TYPE_BATTLE)
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
            return views
        }

        val mainViews: RemoteViews = RemoteViews(context.packageName, R.layout.widget_layout_battle_content)
        AppLog.info("BaseAppWidget", "${getWidgetType()} bindContentView showLoadingStatus:$showLoadingStatus")
        // widget click action
        val view: Uri? = AppWidgetHelper.buildUriWithExtra(
            reply?.config?.defaultJump,
            reply?.statCookie,
            mapOf("from" to "global"),
        )

        // The request code is derived from appWidgetId, so each widget instance gets its own click
        // intent.
        AppWidgetHelper.bindOnClick(
            context, mainViews, R.id.widget_content_layout, appWidgetId + 11109, view
        )
        // The content layout also contains the error and no-role views, which must be hidden
        // explicitly.
        mainViews.setViewVisibility(R.id.widget_content_layout, View.VISIBLE)
        mainViews.setViewVisibility(R.id.net_error_layout, View.GONE)
        mainViews.setViewVisibility(R.id.no_role_layout, View.GONE)

        // The loading state binds the refresh area in loading mode and returns before the
        // background, rank and list are bound.
        if (showLoadingStatus) {
            AppLog.info("BaseAppWidget", "${getWidgetType()} showLoadingStatus bindNormalLayoutRefresh")
            BattleWidgetHelper.bindRefreshLayout(context, appWidgetId, mainViews, true)
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, mainViews)
            return mainViews
        }

        val bgUrl = reply?.config?.bigBackground
        // A configured remote background is loaded with rounded corners; otherwise the bundled
        // drawable is shown.
        if (!bgUrl.isNullOrEmpty()) {
            val radius = context.resources.getDimensionPixelSize(R.dimen.bg_corner_radius)
            WidgetImageLoader.loadBackground(context, bgUrl, mainViews, radius, R.id.battle_bg, appWidgetId)
        } else {
            mainViews.setImageViewResource(R.id.battle_bg, R.drawable.widget_battle_bg)
        }

        // The refresh area is bound in its idle mode, then the rank and list sections; both
        // receive the reply even when it is null.
        BattleWidgetHelper.bindRefreshLayout(context, appWidgetId, mainViews, false)
        BattleWidgetHelper.bindRankLayout(context, mainViews, appWidgetId, reply)
        BattleWidgetHelper.bindBattleList(context, mainViews, appWidgetId, reply)
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, mainViews)
        return mainViews
    }

    override fun updateWidgetViews(
        useCached: Boolean,
        showRefreshWidget: Boolean,
        views: RemoteViews,
        context: Context,
        appWidgetId: Int,
        isAlarm: Boolean,
        from: String?
    ) {

    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context);
        BattleReqService.reset()
    }
}
