/*
 * Sets the tap action for a widget's error layout. A network error gets a broadcast that requests
 * the data again manually, while a missing role or permission gets a link into the app. Both carry
 * the widget id, the type ordinal and a JSON origin tag naming the scene.
 */
package com.alletia.cyriren.appwidget.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews
import com.google.gson.Gson
import com.alletia.common.log.AppLog
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType

object WidgetErrorClickBinder {
    fun bindErrorClickAction(
        context: Context,
        appWidgetId: Int,
        widgetView: RemoteViews,
        netError: Boolean,
        permissionLess: Boolean,
        widgetType: WidgetType
    ) {
        var intent: Intent = AppWidgetHelper.createRefreshIntent(context, widgetType)
        intent.putExtra("widgetId", appWidgetId)
        val requestCode: Int
        val layoutId: Int
        val ttsScene: String
        // Each state adds its own offset to the widget id so that the same widget's PendingIntents
        // differ by state. For example, widget 5 gets 12111 for a network error and 11109 for
        // missing permission.
        if (netError) {
            layoutId = IdRes.net_error_layout
            requestCode = appWidgetId + 12106
            ttsScene = "net_error"
        } else if (permissionLess) {
            layoutId = IdRes.no_role_layout
            requestCode = appWidgetId + 11104
            ttsScene = "no_auth"
        } else {
            AppLog.error("BattleWidgetHelper", "refresh origin error")
            layoutId = IdRes.no_role_layout
            requestCode = appWidgetId + 1410
            ttsScene = "no_auth"
        }
        intent.putExtra("extra", Gson().toJson(mapOf("origin" to ttsScene)))
        intent.putExtra("widget_type_ordinal", widgetType.ordinal)
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        // Android 12 and later require an explicit mutability flag, so FLAG_IMMUTABLE is added
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        }
        var clickPendingIntent: PendingIntent? = null
        if (netError) {
            //点击刷新
            intent.putExtra("from", "manual")
            clickPendingIntent = PendingIntent.getBroadcast(
                context, requestCode, intent, flags
            )
        } else {
            // The launch link carries the error scene as its scene parameter.
            val data: Uri? = AppWidgetHelper.buildUriWithExtra(
                "?module=100019&func_id=1000400&from=app_widget",
                null, mapOf("scene" to ttsScene))
            clickPendingIntent = AppWidgetHelper.getLaunchPendingIntent(
                context, requestCode, data)
            PendingIntent.getActivity(
                context, requestCode, intent, flags
            )
        }
        widgetView.setOnClickPendingIntent(layoutId, clickPendingIntent)

    }
}
