/*
 * Fetches the data for the PK widget type by posting a PKWidgetRequest to widget/pkinfo through
 * CoreNet. GameDataReqService hands startRequest its context, latch, source tag and optional
 * callback. startRequest passes them all into a PkReplyCallback, which hands them on to
 * BaseWidgetINetCallback. That callback reads the request counter and the in-progress flag from
 * PkInfoReqService, so all replies for this type share one counter and one flag.
 */
package com.alletia.cyriren.appwidget.pk

import android.content.Context
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.GameDataReqService
import com.alletia.cyriren.appwidget.GameDataReqService.BaseWidgetINetCallback
import com.alletia.cyriren.appwidget.GameDataReqService.ReplyCallback
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.appwidget.pk.PK.PKWidgetReply
import com.alletia.cyriren.appwidget.pk.PK.PKWidgetRequest
import com.alletia.cyriren.utils.net.CoreNet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object PkInfoReqService : GameDataReqService() {

    override fun startRequest(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        replyCallback: ReplyCallback?,
        widgetType: WidgetType
    ) {
        // No fields are set here; the body is a default PKWidgetRequest.
        val reqParams = PKWidgetRequest()

        CoreNet.getInstance()
            .post2(
                "widget/pkinfo",
                reqParams,
                PkReplyCallback(
                    context,
                    syncLatch,
                    reqFrom,
                    replyCallback,
                    widgetType
                ),
                true
            )
    }

    override fun getWidgetType(): WidgetType {
        return WidgetType.TYPE_PK
    }

    override fun isWidgetInstalled(context: Context): Boolean {
        // Checks for placed instances of CyrirenPopularVSWidget, the one provider class listed.
        return AppWidgetHelper.hasInstalledWidget(context, listOf(CyrirenPopularVSWidget::class.java))
    }

    class PkReplyCallback(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        replyCallback: ReplyCallback?,
        widgetType: WidgetType
    ) : BaseWidgetINetCallback<PKWidgetReply>(
        context,
        syncLatch,
        reqFrom,
        replyCallback,
        widgetType
    ) {

        /**
         * Returns the service's own counter object, so an increment made while handling one reply
         * is seen by the next.
         */
        override fun getReqIdCounter(): AtomicInteger {
            return PkInfoReqService.reqId
        }

        /**
         * Same shared object as the counter above, so every PkReplyCallback reads and sets the one
         * in-progress flag held by PkInfoReqService.
         */
        override fun getRequestingFlag(): AtomicBoolean {
            return PkInfoReqService.mIsRequesting
        }

        override fun onReplyParsed(data: BaseWidgetReply?) {
        }
    }

}
