/*
 * Fetches friend widget data: it posts to widget/info through CoreNet and handles the reply with
 * WidgetReplyCallback, which extends the shared GameDataReqService callback. The callback is
 * handed FriendReqService's own request counter and in-flight flag. The installed check counts
 * both the large and the small widget classes.
 */
package com.alletia.cyriren.appwidget.friend

import android.content.Context
import com.alletia.common.log.Logger2
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.AppWidgetHelper2
import com.alletia.cyriren.appwidget.CyrirenAppLargeWidget
import com.alletia.cyriren.appwidget.CyrirenAppSmallWidget
import com.alletia.cyriren.appwidget.GameDataReqService
import com.alletia.cyriren.appwidget.OptWidgetSwitch
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.utils.net.CoreNet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object FriendReqService : GameDataReqService() {

    override fun getWidgetType() = WidgetType.TYPE_FRIEND

    /**
     * The cached md5 is sent only when OptWidgetSwitch.isOptWidgetRsp is on; otherwise the request
     * goes out with no parameters.
     */
    private fun buildRequestParams(): Map<String, String> {
        var params = mapOf<String, String>()
        val md5 = getCachedMd5()
        if (OptWidgetSwitch.isOptWidgetRsp()) {
            Logger2.debug("GameDataReqService", "${getWidgetType()} request md5:$md5")
            params = mapOf("md5" to md5)
        }
        return params
    }

    override fun startRequest(
        context: Context,
        countDownLatch: CountDownLatch,
        reqFrom: String,
        replyCallback: GameDataReqService.ReplyCallback?,
        widgetType: WidgetType
    ) {
        // The latch, origin and outer callback are handed to WidgetReplyCallback rather than
        // handled here.
        CoreNet.getInstance().post2(
            "widget/info", buildRequestParams(),
            WidgetReplyCallback(
                context, countDownLatch,
                reqFrom,
                replyCallback,
                widgetType
            ), true
        )
    }

    override fun isWidgetInstalled(context: Context): Boolean {
        return AppWidgetHelper.hasInstalledWidget(context, listOf(CyrirenAppLargeWidget::class.java, CyrirenAppSmallWidget::class.java))
    }

    class WidgetReplyCallback(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        replyCallback: GameDataReqService.ReplyCallback?,
        widgetType: WidgetType
    ) : GameDataReqService.BaseWidgetINetCallback<WidgetReply>(
        context, syncLatch,
        reqFrom,
        replyCallback,
        widgetType
    ) {
        /**
         * Returns properties of the FriendReqService object, so every reply callback shares one
         * counter and one flag instead of keeping its own copies.
         */
        override fun getReqIdCounter(): AtomicInteger = FriendReqService.reqId

        override fun getRequestingFlag(): AtomicBoolean = FriendReqService.mIsRequesting

        /**
         * A null reply, or an empty bigBackground, caches nothing and leaves any earlier cached
         * path in place.
         */
        override fun onReplyParsed(reply: BaseWidgetReply?) {
            // cache big background
            reply?.config?.bigBackground?.let {
                if (it.isNotEmpty()) {
                    AppWidgetHelper2.cacheBigBgPath(it)
                }
            }
        }
    }
}
