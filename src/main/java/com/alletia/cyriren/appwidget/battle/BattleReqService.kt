/*
 * Fetches battle data for the battle widget by posting to "widget/cbrinfo" through CoreNet, with
 * the reply handled by a callback built on GameDataReqService's base callback. The companion's
 * single AtomicBoolean is returned for every request id, so all battle requests share one
 * in-flight flag. The nested callback also serves a cached response from bundled assets, flipping
 * the companion emptyMode flag on each call so the empty and the normal sample take turns.
 */
package com.alletia.cyriren.appwidget.battle

import android.appwidget.AppWidgetProvider
import android.content.Context
import com.alletia.common.log.AppLog
import com.alletia.flutter.support.AssetReader
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.GameDataReqService
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType
import com.alletia.cyriren.appwidget.WidgetRspSwitch
import com.alletia.cyriren.appwidget.battle.Battle.BattleWidgetReply
import com.alletia.cyriren.utils.net.CoreNet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class BattleReqService : GameDataReqService() {

    override fun getWidgetType() = WidgetType.TYPE_BATTLE

    override fun isWidgetInstalled(context: Context): Boolean {
        return AppWidgetHelper.hasInstalledWidget(
            context,
            arrayListOf<Class<out AppWidgetProvider>>(CyrirenBattleWidget::class.java)
        )
    }

    /**
     * Each reqId maps to the same shared flag.
     */
    override fun acquireRequestStatus(reqId: Int): AtomicBoolean = requestStatus

    companion object {
        private var requestStatus = AtomicBoolean(false)

        /**
         * Lives in the companion, so the alternation is shared by all callback instances and
         * persists across requests.
         */
        private var emptyMode = false

        fun reset() {
        }

        fun isEmptyMode(): Boolean {
            return emptyMode
        }

        fun setEmptyMode(emptyMode: Boolean) {
            Companion.emptyMode = emptyMode
        }
    }

    override fun startRequest(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        resultCallback: ReplyCallback?,
        widgetType: WidgetType
    ) {
        CoreNet.getInstance().post2(
                "widget/cbrinfo",
            DoParams(), BattleWidgetReplyCallback(context, syncLatch, reqFrom,
                resultCallback, widgetType, requestStatus, GameDataReqService.requestCounter
            ), true)
    }

    class BattleWidgetReplyCallback(context: Context,
                                    syncLatch: CountDownLatch,
                                    reqFrom: String,
                                    resultCallback: ReplyCallback?,
                                    widgetType: WidgetType,
                                    requestStatus: AtomicBoolean,
                                    reqId: AtomicInteger
    ) : GameDataReqService.BaseWidgetINetCallback<BattleWidgetReply>(context, syncLatch, reqFrom,
        resultCallback, widgetType, requestStatus, reqId) {

        override val isGenericReply = false

        override fun getCachedRsp(): String {
            // emptyMode starts false, so the first call reads battle.json, the second
            // battle_empty.json, the third battle.json again.
            val content = if (isEmptyMode()) "battle_empty.json" else "battle.json"

            // alternate between the empty and the normal sample response
            setEmptyMode(!isEmptyMode())

            return AssetReader.readAssetToString(context, content)
        }
    }

    private fun DoParams(): Map<String, String?> {
        // When the response switch is on, the request carries the cached md5 under "md5";
        // otherwise no parameters are sent.
        val donotDuplicate = getCachedMd5()
        val doParams = if (WidgetRspSwitch.isRspOptEnabled()) {
            AppLog.info("GameDataReqService", "${WidgetType.TYPE_BATTLE} request md5:${donotDuplicate}")
            mapOf("md5" to donotDuplicate)
        } else {
            emptyMap<String, String>()
        }
        return doParams
    }
}
