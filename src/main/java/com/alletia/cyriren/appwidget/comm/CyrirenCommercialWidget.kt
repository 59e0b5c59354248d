/*
 * Drives the commercial home-screen widget. refreshData calls refreshDataAsync on a new
 * CommercialReqService. filterContent swaps an empty or null response for the cached one.
 * parseReply turns text into a CommercialReply with Gson. buildRemoteViews chooses the no-role,
 * network-error or content layout, pushes it to AppWidgetManager itself and returns it.
 * updateWidgetViews is empty, so all drawing happens in buildRemoteViews.
 */
package com.alletia.cyriren.appwidget.comm

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.RemoteViews

import com.google.gson.Gson
import com.alletia.avif.WidgetImageLoader
import com.alletia.common.log.AppLog
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.BaseAppWidget
import com.alletia.cyriren.appwidget.DimenRes
import com.alletia.cyriren.appwidget.GameDataReqService
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.LayoutRes
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType

class CyrirenCommercialWidget : BaseAppWidget<CommercialReply>() {

    override fun getWidgetType(): WidgetType = WidgetType.TYPE_COMMERCIAL

    override fun getWidgetName(): String = "match"

    override fun refreshData() {
        // Requires getContext() to be non-null; the !! throws otherwise.
        CommercialReqService().refreshDataAsync(getContext()!!, "update_widget_data")
    }

    override fun parseReply(response: String?): CommercialReply? {
        // A null response gives a null reply; malformed JSON makes Gson throw instead of returning
        // null.
        return if (response == null) null else Gson().fromJson(response, CommercialReply::class.java)
    }

    override fun filterContent(response: String?, noAuth: Int): String? {
        val cachedContent = GameDataReqService.helper.getCachedResponse(WidgetType.TYPE_COMMERCIAL)
        // noAuth is unused here. A response of "" with a cached entry of length 120 returns the
        // cached text; a null response with an empty cache returns null.
        return if (!response.isNullOrEmpty() || cachedContent.isEmpty()) response else {
            AppLog.info("BaseAppWidget", "${getWidgetName()} use cached widget reply for cache len:${cachedContent.length}")
            cachedContent
        }
    }

    override fun buildRemoteViews(
        context: Context, noAuth: Boolean, widgetId: Int, reply: CommercialReply?,
        showLoadingStatus: Boolean, reqFrom: String
    ): RemoteViews {
        // The no-role layout wins over every other state, with no network or reply check, and is
        // pushed at once.
        if (noAuth) {
            AppLog.info("BaseAppWidget", "${getWidgetType()} bindNoAuth")
            val noAuthRv = RemoteViews(
                context.packageName,
                LayoutRes.widget_no_role_layout_large,
            )
            noAuthRv.setViewVisibility(IdRes.no_role_layout, View.VISIBLE)
            CommWidgetHelper.bindErrorClickIntent(
                context, widgetId, noAuthRv, false, true
            )
            AppWidgetManager.getInstance(context).updateAppWidget(widgetId, noAuthRv)
            return noAuthRv
        }
        val networkUnavailable = AppWidgetHelper.isNetworkUnavailable(context)
        // The error layout is used only when not loading, offline and without a reply; a non-null
        // reply is still drawn while offline.
        if (!showLoadingStatus && networkUnavailable && reply == null) {
            val neRv = RemoteViews(
                context.packageName,
                LayoutRes.widget_net_error_layout_large,
            )
            neRv.setViewVisibility(IdRes.net_error_layout, View.VISIBLE)
            CommWidgetHelper.bindErrorClickIntent(
                context, widgetId, neRv, true, false
            )
            AppWidgetManager.getInstance(context).updateAppWidget(widgetId, neRv)
            return neRv
        } else {
            val rv = RemoteViews(
                context.packageName,
                LayoutRes.widget_layout_commercial_content,
            )
            // Any error while binding is logged and swallowed, so the content layout is still
            // pushed with whatever was bound before the failure.
            try {
                AppLog.info("BaseAppWidget", "${getWidgetType()} bindContentView")
                val jumpWithoutUtm = reply?.config?.defaultJump
                // Reply may be null here, so the jump and cookie can both be null when the click
                // URI is built; "from=global" is always added.
                val resultUriStr = AppWidgetHelper.buildUriWithExtra(jumpWithoutUtm, reply?.statCookie, mapOf("from" to "global"))
                // The request code is offset by the widget id, e.g. widget 5 gets 33306.
                AppWidgetHelper.bindOnClick(
                    context,
                    rv,
                    IdRes.widget_content_layout,
                    (widgetId + 33301),
                    resultUriStr
                )
                CommWidgetHelper.bindOpenGameTips(context, rv, reply?.activity, widgetId)
                rv.setViewVisibility(IdRes.widget_commercial_content_layout, View.VISIBLE)
                rv.setViewVisibility(IdRes.net_error_layout, View.GONE)
                rv.setViewVisibility(IdRes.no_role_layout, View.GONE)

                // While loading, only the click target, game tips and visibility are bound before
                // the refresh state is set with true; background and items are skipped.
                if (showLoadingStatus) {
                    AppLog.info("BaseAppWidget", "${getWidgetType()} showLoadingStatus bindNormalLayoutRefresh")
                    CommWidgetHelper.bindNormalLayoutRefresh(context, widgetId, rv, true)
                    AppWidgetManager.getInstance(context).updateAppWidget(widgetId, rv)
                    return rv
                }

                val bgUrl = reply?.config?.bigBackground
                // The background loads only for a non-empty bigBackground URL, passing the
                // list_corner_radius dimension in pixels.
                if (!bgUrl.isNullOrEmpty()) {
                    AppLog.info("BaseAppWidget", "${getWidgetType()} bigBackground:$bgUrl")
                    val radius = context.resources.getDimensionPixelSize(DimenRes.list_corner_radius)
                    WidgetImageLoader.loadBackground(context, bgUrl, rv, radius, IdRes.commercial_bg, widgetId)
                }

                CommWidgetHelper.bindItemLayout(context, rv, widgetId, reply, reqFrom)
                // The same refresh binding as the loading path, but with false.
                CommWidgetHelper.bindNormalLayoutRefresh(context, widgetId, rv, false)
            } catch (e: Throwable) {
                AppLog.error("BaseAppWidget", "getRemoteViews error", e)
            }
            // This also runs after a caught error, so a partly bound view may be shown.
            AppWidgetManager.getInstance(context).updateAppWidget(widgetId, rv)
            return rv
        }
    }

    /**
     * Does nothing; buildRemoteViews already pushes every layout it builds.
     */
    override fun updateWidgetViews(
        noAuth: Boolean, showLoadingStatus: Boolean, remoteViews: RemoteViews,
        context: Context, widget: Int, netError: Boolean, reqFrom: String?
    ) {
    }
}
