/*
 * Drives the large vs widget. buildRemoteViews inflates the layout, and renderWidget fills it from
 * the reply that getWidgetReply returns and then picks one of four states: data ready with a role,
 * no role, network error, or plain content. The first state hands off to updateWidgetViews. Each
 * of the other three sets the visibility of the content, error, no-role and permission-hint views,
 * binds click events and pushes the views through AppWidgetManager. refreshData starts an
 * asynchronous fetch, and parseReply turns the JSON into PK.PKWidgetReply with Gson.
 */
package com.alletia.cyriren.appwidget.pk

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.RemoteViews

import com.google.gson.Gson
import com.alletia.common.log.Logger
import com.alletia.cyriren.appwidget.DimenRes
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.AppWidgetHelper2
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.R
import com.alletia.cyriren.appwidget.LayoutRes
import com.alletia.cyriren.appwidget.BaseAppWidget
import com.alletia.cyriren.appwidget.PageHelper
import com.alletia.cyriren.appwidget.PermissionHintAssistant
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType

/**
 * The generic type is PK.PKWidgetReply, so getWidgetReply and parseReply both deal in that reply
 * type.
 */
class CyrirenPopularVSWidget : BaseAppWidget<PK.PKWidgetReply>() {

    override fun buildRemoteViews(
        context: Context,
        isNoRole: Boolean,
        appWidgetIds: IntArray
    ): RemoteViews {

        val layoutId: Int = LayoutRes.widget_layout_vs_large
        val remoteViews = RemoteViews(
            context.packageName,
            layoutId
        )
        AppWidgetHelper.getWidgetSize()

        //获取圆角半径
        context.resources.getDimensionPixelSize(DimenRes.list_corner_radius)
        // The returned views carry only the inflated layout; renderWidget fills them in later.
        return remoteViews
    }


    /**
     * 渲染小窗，分为两个部分，
     * 1.渲染小窗的动态类容部分
     * 2.根据小窗的不同状态，选择显示不同的背景图，并绑定事件
     */
    override fun renderWidget(
        isNoRole: Boolean,
        isDataReady: Boolean,
        remoteViews: RemoteViews,
        context: Context,
        appWidgetId: Int,
        isNetError: Boolean,
        from: String?
    ) {
        // Stays null when there is no reply, so both open-game bindings below then receive a null
        // jump.
        var defaultJump: String? = null
        val reply = getWidgetReply()
        when (reply) {
            null -> {
                Logger.w("BaseAppWidget",
                    getWidgetName() + " empty friend data from:$from appWidgetId:$appWidgetId"
                )
            }
            else -> {
                // config is nullable, so defaultJump can still be null even when a reply exists.
                defaultJump = reply.config?.defaultJump
                // Content is filled before the state checks below decide which section is visible.
                PkWidgetHelper.updateNormalUi(context, remoteViews, appWidgetId, reply)
            }
        }
        // Any null along this chain gives a null status, which is passed on to the event bindings.
        val pkStatus = getWidgetReply()?.pkInfo?.pkRound?.pkStatus
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // The order of the checks decides the state. With isNoRole=false, isDataReady=true and
        // isNetError=true, this first branch is taken and the network error is ignored. No role
        // takes priority over a network error.
        if (!isNoRole && isDataReady) {
            remoteViews.setViewVisibility(R.id.widget_permission_hint, View.GONE)
            updateWidgetViews(
                remoteViews,
                context,
                appWidgetId,
                isNoRole,
                appWidgetManager,
                isNetError,
                isDataReady
            )
            // Returning early skips all of the visibility settings and bindings in the later
            // branches.
            return
        } else if (isNoRole) {
            remoteViews.setViewVisibility(R.id.widget_permission_hint, View.GONE)
            /* 没有角色 */
            remoteViews.setViewVisibility(IdRes.widget_content_layout, View.GONE)
            remoteViews.setViewVisibility(IdRes.net_error_layout, View.GONE)
            remoteViews.setViewVisibility(IdRes.no_role_layout, View.VISIBLE)
            PkWidgetHelper.bindOpenGameEvent(context, appWidgetId, true, remoteViews, defaultJump, pkStatus)
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
            return
        } else if (isNetError) {
            remoteViews.setViewVisibility(R.id.widget_permission_hint, View.GONE)
            remoteViews.setViewVisibility(IdRes.widget_content_layout, View.GONE)
            remoteViews.setViewVisibility(IdRes.net_error_layout, View.VISIBLE)
            remoteViews.setViewVisibility(IdRes.no_role_layout, View.GONE)
            // The error branch passes true as the fifth argument, while the content branch passes
            // false.
            AppWidgetHelper.bindRefreshEvent(context,
                appWidgetId,
                remoteViews,
                WidgetType.TYPE_PK,
                true,
                false,
                PageHelper.isPageAction(from),
                false
            )
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        } else {
            Logger.i("BaseAppWidget", "${getWidgetName()} show widget content for  $appWidgetId")
            remoteViews.setViewVisibility(IdRes.widget_content_layout, View.VISIBLE)
            remoteViews.setViewVisibility(IdRes.net_error_layout, View.GONE)
            remoteViews.setViewVisibility(IdRes.no_role_layout, View.GONE)
            //绑定权限提示
            if (PermissionHintAssistant.shouldShowHint()) {
                remoteViews.setViewVisibility(R.id.widget_permission_hint, View.VISIBLE)
                AppWidgetHelper2.bindPermissionHint(
                    context,
                    appWidgetId,
                    remoteViews,
                    getWidgetReply()?.config?.permUrl
                )
            } else {
                remoteViews.setViewVisibility(R.id.widget_permission_hint, View.GONE)
            }
            PkWidgetHelper.bindOpenGameEvent(context, appWidgetId, false, remoteViews, defaultJump, pkStatus)
            AppWidgetHelper.bindRefreshEvent(context, appWidgetId, remoteViews, WidgetType.TYPE_PK, false, false, PageHelper.isPageAction(from), false)
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        }
    }

    override fun refreshData() {
        // getContext()!! throws if there is no context. This call only starts the request and
        // renders nothing.
        PkInfoReqService.refreshDataAsync(getContext()!!, "update_widget_data")
    }

    override fun parseReply(json: String?): PK.PKWidgetReply? {
        // A null json gives null without calling Gson. Malformed JSON makes Gson throw
        // JsonSyntaxException.
        return if (null == json) null else Gson().fromJson(json, PK.PKWidgetReply::class.java)
    }

    override fun getWidgetName(): String {
        // This name is used as the prefix in renderWidget's log lines.
        return "vs"
    }
}
