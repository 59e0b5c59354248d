/*
 * Fetches commercial widget data by posting to "widget/shop" and passing the reply to
 * CommReplyCallback, which hands the caller's context, latch, tag, callback and widget type to the
 * base callback. The same companion AtomicBoolean goes to every callback as its request status,
 * and acquireRequestStatus returns that flag for every request type. When the
 * response-optimization switch is on, the request carries the cached md5; otherwise it sends no
 * parameters. isWidgetInstalled checks only for CyrirenCommercialWidget instances.
 */
package com.alletia.cyriren.appwidget.comm

import android.content.Context

import com.alletia.common.log.AppLog
import com.alletia.flutter.support.AssetReader
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.GameDataReqService
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType
import com.alletia.cyriren.appwidget.WidgetRspSwitch
import com.alletia.cyriren.utils.net.CoreNet

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class CommercialReqService : GameDataReqService() {
    override fun startRequest(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        callback: GameDataReqService.ReplyCallback?,
        widgetType: WidgetType
    ) {
        // The callback gets the companion in-flight flag and the shared
        // GameDataReqService.requestCounter along with the caller's arguments.
        CoreNet.getInstance().post2("widget/shop", buildRequestParams(), CommReplyCallback(context, syncLatch, reqFrom, callback, widgetType, requestInFlight, GameDataReqService.requestCounter), true)
    }

    class CommReplyCallback(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        callback: GameDataReqService.ReplyCallback?,
        widgetType: WidgetType,
        requestStatus: AtomicBoolean,
        reqId: AtomicInteger
    ) : GameDataReqService.BaseWidgetINetCallback<CommercialReply>(context, syncLatch, reqFrom, callback, widgetType, requestStatus, reqId) {
        /**
         * The cached fallback text is read from the bundled asset match1.json, not from a stored
         * reply.
         */
        override fun getCachedRsp(): String? {
            return AssetReader.readAssetToString(context, "match1.json")
        }
    }

    /**
     * With the switch on and a cached md5 of "abc", the body is {md5=abc}; with it off, the map is
     * empty and the md5 is still read but unused.
     */
    private fun buildRequestParams(): Map<String, String> {
        val md5: String = getCachedMd5()
        return if (WidgetRspSwitch.isRspOptEnabled()) {
            AppLog.info("GameDataReqService", "${WidgetType.TYPE_COMMERCIAL} request md5:$md5")
            mapOf("md5" to md5)
        } else {
            emptyMap()
        }
    }

    /**
     * requestType is ignored, so every caller gets the one flag held by the companion object.
     */
    override fun acquireRequestStatus(requestType: Int): AtomicBoolean {
        return requestInFlight
    }

    override fun isWidgetInstalled(context: Context): Boolean {
        return AppWidgetHelper.hasInstalledWidget(context, listOf(CyrirenCommercialWidget::class.java))
    }

    override fun getWidgetType(): WidgetType = WidgetType.TYPE_COMMERCIAL

    companion object {
        /**
         * Lives in the companion, so every instance of this service sees the same flag; it starts
         * false.
         */
        private val requestInFlight = AtomicBoolean(false)
    }
}
