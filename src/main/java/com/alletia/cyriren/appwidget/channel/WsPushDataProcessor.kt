/*
 * Filters raw socket text down to widget payloads and hands them to GameDataReqService for
 * friend-widget handling.
 */
package com.alletia.cyriren.appwidget.channel

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.common.log.AppLog
import com.alletia.cyriren.appwidget.GameDataReqService
import com.alletia.cyriren.appwidget.WidgetCommonType
import com.alletia.cyriren.appwidget.friend.WidgetReply
import java.lang.reflect.Type

object WsPushDataProcessor {

    private val TAG = "WsPushDataProcessor"

    private fun parseWsData(data: String): String? {
        try {
            // Malformed JSON throws here and ends in the catch below, which yields null.
            val msg = Gson().fromJson(data, Msg::class.java)

            // Only WIDGET messages, whose type arrives as "8", go on; every other type is dropped.
            if (msg.type != Msg.MsgType.WIDGET) {
                AppLog.debug(TAG, "unknown msg type:${msg.type}, skip")
                return null
            }
            AppLog.notice(TAG, " ws msg id:${msg.msgId}")

            val widgetType: Type = object : TypeToken<WidgetReply>() {}.type
            // The parsed reply is discarded: this only checks that the payload reads as a
            // WidgetReply, and the raw string is what gets passed on.
            Gson().fromJson<WidgetReply>(msg.widgetData, widgetType)
                ?: return null

            return msg.widgetData
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        return null
    }

    fun handleWsData(context: Context, data: String) {
        try {
            // A null from parsing means there is nothing to show, so the widget helper is not
            // called.
            val json = parseWsData(data) ?: return
            GameDataReqService.helper.handleWidgetData(
                context,
                json,
                WidgetCommonType.WidgetType.TYPE_FRIEND,
                0,
                "ws",
                false
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
