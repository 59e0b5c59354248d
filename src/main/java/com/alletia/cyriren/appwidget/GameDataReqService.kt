/*
 * Fetches data for the home-screen widgets of one type and delivers it to their providers by
 * broadcast. A refresh (refreshDataSync, or the same run on a thread pool or under a wake lock)
 * creates a one-count latch, runs requestWidgetData's checks, and blocks until one of two things
 * happens: a check answers from the MMKV cache, or the subclass's startRequest reaches
 * BaseWidgetINetCallback.onResult. onResult clears the in-flight flag and caches the JSON reply
 * and its md5 under keys built from the widget type and uid. It then, on the main thread, releases
 * the latch and sends ACTION_APPWIDGET_UPDATE to the matching providers. The companion holds the
 * cache helpers, the broadcast and the pool that all subclasses share.
 */
package com.alletia.cyriren.appwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.text.TextUtils
import androidx.core.app.JobIntentService
import app.cyriren.util.MMKVUtil
import app.cyriren.util.UserManager
import com.google.gson.Gson
import com.alletia.common.log.Logger2
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.appwidget.battle.CyrirenBattleWidget
import com.alletia.cyriren.appwidget.comm.CyrirenCommercialWidget
import com.alletia.cyriren.appwidget.pk.CyrirenPopularVSWidget
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.net.INetCallback
import com.alletia.cyriren.utils.report.TDMReportUtil
import com.alletia.flutter.support.SnsAuthHelper
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

abstract class GameDataReqService {
    interface ReplyCallback {
        fun onResult(code: Int, msg: String?, reply: BaseWidgetReply?)
    }

    companion object {
        private const val TAG = "GameDataReqService"

        /** Runs the blocking refreshes; idle threads end after a short keep-alive. */
        private val refreshExecutor = Executors.newCachedThreadPool()

        /** The other generation reaches these members as GameDataReqService.HELPER or .helper. */
        val HELPER: Companion get() = this
        val helper: Companion get() = this

        /** Request ids of the services that create a new instance for each refresh. */
        val requestCounter = AtomicInteger(0)

        /**
         * The intent is handled later by NetReqJobService.onHandleWork; because every call passes
         * the same job id, JobIntentService queues the intents for that one service.
         */
        fun enqueueRequest(context: Context, workIntent: Intent) {
            Logger2.i(
                TAG,
                "doRequestData, from:" + workIntent.getStringExtra("from") + " enqueueWork..."
            )
            JobIntentService.enqueueWork(
                context,
                NetReqJobService::class.java, 10001, workIntent
            )
        }

        // Releases the waiting caller and pushes the data to the widgets on the main thread.
        private fun finishRequest(
            syncLatch: CountDownLatch,
            context: Context,
            bundleStr: String?,
            widgetType: WidgetType,
            reqFrom: String,
        ) {
            // Both the latch release and the broadcast run on the main looper. The waiting refresh
            // thread therefore resumes only after the main thread gets to this task.
            Handler(Looper.getMainLooper()).post {
                syncLatch.countDown()
                Logger2.i(TAG, "$widgetType final latch countDown")
                sendUpdateBroadcast(context, bundleStr, widgetType, reqFrom)
            }
        }

        fun getCachedResponse(widgetType: WidgetType): String {
            val rspKey = buildRspKey(widgetType)
            return MMKVUtil.getString(rspKey)
        }

        fun buildRspKey(widgetType: WidgetType): String {
            // The uid is part of the key, so replies cached for one account are never shown to
            // another.
            val rspKey = "key_rsp_" + widgetType + "_" + UserManager.getInstance().uid
            return rspKey
        }

        fun buildMd5Key(widgetType: WidgetType): String {
            val rspKey = "key_rsp_md5_" + widgetType + "_" + UserManager.getInstance().uid
            return rspKey
        }

        fun getStoredMd5(widgetType: WidgetType): String {
            val rspKey = buildMd5Key(widgetType)
            return MMKVUtil.getString(rspKey, "")
        }

        /**
         * Written by every onResult, whether the request succeeded or not; requestWidgetData
         * compares it with the alarm interval.
         */
        private fun saveLastWorkTime() {
            MMKVUtil.putLong("last_suc_work_utc", System.currentTimeMillis())
        }

        fun saveResponse(widgetType: WidgetType, replyStr: String) {
            val rspKey = buildRspKey(widgetType)
            MMKVUtil.putString(rspKey, replyStr)
        }

        fun saveMd5(widgetType: WidgetType, reply: BaseWidgetReply?) {
            // A null reply or a null md5 is stored as an empty string.
            val replyMd5 = if (null == reply) "" else reply.md5?.toString() ?: ""
            val rspKey = buildMd5Key(widgetType)
            MMKVUtil.putString(rspKey, replyMd5)
        }

        /**
         * Used by the request path; reqFrom defaults to empty and isRefreshAction to false.
         */
        fun sendUpdateBroadcast(
            context: Context,
            bundleStr: String?,
            widgetType: WidgetType,
            reqFrom: String = "",
            isRefreshAction: Boolean = false,
        ) = sendUpdateBroadcast(context, bundleStr, widgetType, 0, reqFrom, isRefreshAction)

        /** Stores a reply that arrived without a request (a push) and shows it. */
        fun handleWidgetData(
            context: Context,
            replyStr: String,
            widgetType: WidgetType,
            widgetId: Int,
            reqFrom: String,
            isRefreshAction: Boolean,
        ) {
            // Only the response is stored; the md5 key keeps its old value, so the next md5
            // comparison in onResult is made against the previous reply's md5.
            saveResponse(widgetType, replyStr)
            sendUpdateBroadcast(context, replyStr, widgetType, widgetId, reqFrom, isRefreshAction)
        }

        /** widgetId 0 updates every placed widget of the type. */
        fun sendUpdateBroadcast(
            context: Context,
            bundleStr: String?,
            widgetType: WidgetType,
            widgetId: Int,
            reqFrom: String,
            isRefreshAction: Boolean,
        ) {
            // Every throwable is caught here, so a failing broadcast never reaches the request
            // path that called it.
            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val widgetProviders = when (widgetType) {
                    WidgetType.TYPE_PK -> listOf(CyrirenPopularVSWidget::class.java)
                    // The friend type maps to two providers, so one reply refreshes both the small
                    // and the large widget.
                    WidgetType.TYPE_FRIEND -> listOf(
                        CyrirenAppSmallWidget::class.java,
                        CyrirenAppLargeWidget::class.java
                    )
                    WidgetType.TYPE_COMMERCIAL -> listOf(CyrirenCommercialWidget::class.java)
                    WidgetType.TYPE_BATTLE -> listOf(CyrirenBattleWidget::class.java)
                }
                val sb = StringBuilder()
                sb.append(widgetType)
                sb.append(" sendUpdateWidgetEvent from:").append(reqFrom)
                // Only the length of the reply is logged, or null when there is none.
                sb.append(" WIDGET_REPLY_DATA: ").append(bundleStr?.let { bundleStr.length })
                Logger2.i(TAG, sb.toString())
                widgetProviders.forEach { providerCls ->
                    val componentName = ComponentName(
                        context,
                        providerCls as Class<*>
                    )
                    // With widgetId 0 every placed id is kept; otherwise only the matching one is.
                    // For example, placed ids [5, 9] give [9] for widgetId 9 and [5, 9] for 0. An
                    // empty result sends nothing for that provider.
                    val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                        .filter { widgetId == 0 || it == widgetId }.toIntArray()
                    if (appWidgetIds!!.isNotEmpty()) {
                        val intent = Intent(
                            context,
                            providerCls as Class<*>
                        )
                        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        intent.putExtra("reply_data", bundleStr)
                        intent.putExtra("from", reqFrom)
                        intent.putExtra("is_refresh_action", isRefreshAction)
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
                        context.sendBroadcast(intent)
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    protected val mIsRequesting = AtomicBoolean(false)
    /**
     * Counts the requests this instance has started. acquireRequestStatus receives the value
     * before it is incremented.
     */
    protected val reqId = AtomicInteger(0)

    /** The in-flight flag of a request; services created per refresh keep theirs in a companion. */
    open fun acquireRequestStatus(requestType: Int): AtomicBoolean = mIsRequesting
    abstract fun getWidgetType(): WidgetType
    abstract fun isWidgetInstalled(context: Context): Boolean
    abstract fun startRequest(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        callback: ReplyCallback?,
        widgetType: WidgetType,
    )

    /**
     * Runs the checks in order: widget placed, user known, throttled cache answer, early cache
     * answer, network, no request in flight. Each early return counts the latch down itself. Only
     * the last path hands that duty to startRequest.
     */
    private fun requestWidgetData(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
    ) {
        try {
            val widgetType = getWidgetType()
            if (!isWidgetInstalled(context)) {
                Logger2.v(TAG, "$widgetType widget was not install, return")
                syncLatch.countDown()
                return
            }
            // Without a uid no cache key can be built, so the widgets get a broadcast with null
            // reply data.
            if (TextUtils.isEmpty(UserManager.getInstance().uid)) {
                Logger2.i(TAG, "${getWidgetType()} not a valid user info")
                syncLatch.countDown()
                sendUpdateBroadcast(context, null, widgetType, reqFrom, false)
                return
            }
            val lastReqTime = MMKVUtil.getLong("last_suc_work_utc", 0)
            // Last work time is set by any finished request, failed ones included. Within one
            // alarm interval the cache is served instead of a new request, but only if the cache
            // is non-empty and the use_cache config is on.
            val isAlarmFrequent =
                System.currentTimeMillis() - lastReqTime < WidgetAlarmManager.getAlarmInterval()
            val cachedRsp = getCachedResponse(widgetType)
            if (isAlarmFrequent && cachedRsp.isNotEmpty() && WidgetConfigMgr.optBool("use_cache", false)) {
                Logger2.d(
                    TAG,
                    "$widgetType Updates are too frequency, last: $lastReqTime, response with cachedRsp size ${cachedRsp.length} "
                )
                sendUpdateBroadcast(context, cachedRsp, widgetType, reqFrom, false)
                syncLatch.countDown()
                return
            }
            // A request succeeded within the last minute: answer from cache first, then still request.
            try {
                val markWorkFrequency =
                    abs(MMKVUtil.getLong("last_suc_req_utc", 0) - System.currentTimeMillis())
                // abs makes a stored time that lies in the future count as recent as well.
                // Releasing the latch here lets refreshDataSync return at once while the request
                // goes on. The later countDown in finishRequest is then a no-op, because the count
                // is already zero.
                val isAlarmFrequent = markWorkFrequency < 60000
                if (cachedRsp.isNotEmpty() && reqFrom == "update_widget_data" && isAlarmFrequent) {
                    sendUpdateBroadcast(context, cachedRsp, widgetType, reqFrom, false)
                    syncLatch.countDown()
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                Logger2.e(
                    TAG, "", e
                )
            }

            // When offline, the cached reply is broadcast even if it is empty.
            if (AppWidgetHelper.isNetworkUnavailable(context)) {
                Logger2.w(
                    TAG,
                    "$widgetType no network, return cache, cachedRsp:${cachedRsp.length}"
                )
                sendUpdateBroadcast(context, cachedRsp, widgetType, reqFrom, false)
                syncLatch.countDown()
                return
            }
            // Only a flag that is still false can be set to true, so one request at a time gets
            // through. onResult later clears whatever flag getRequestingFlag returns. That must be
            // the same object, or this check keeps cancelling every later request.
            if (!acquireRequestStatus(reqId.get()).compareAndSet(false, true)) {
                Logger2.w(
                    TAG,
                    "$widgetType start request reqFrom:$reqFrom. canceled: 'This call is cancelled because there is a request (${reqId.get()}) in progress'."
                )
                syncLatch.countDown()
                return
            }
            // For example, the first request acquires with id 0 and then logs reqId 1.
            reqId.addAndGet(1)
            Logger2.w(
                TAG,
                "$widgetType start request reqFrom:$reqFrom reqId:${reqId.get()} mIsRequesting:${mIsRequesting.get()}..."
            )
            // From here the latch belongs to the subclass. Its request must end in
            // BaseWidgetINetCallback.onResult or count the latch down some other way, or
            // refreshDataSync never returns.
            startRequest(context, syncLatch, reqFrom, null, widgetType)
        } catch (e: Throwable) {
            Logger2.e(TAG,"${getWidgetType()}  request error", e)
            syncLatch.countDown()
        }

    }

    /**
     * Returns empty when no response is cached, so an md5 is never reported without the content it
     * describes.
     */
    fun getCachedMd5(): String {
        val widgetType = getWidgetType()
        val md5 = getStoredMd5(widgetType)
        return if (getCachedResponse(widgetType).isEmpty()) "" else md5
    }

    fun refreshDataAsync(context: Context, reqFrom: String) {
        Logger2.i(TAG, "${getWidgetType()} refreshDataAsync from: $reqFrom ...")
        // Moves the blocking refreshDataSync off the caller's thread; any throwable is printed and
        // dropped.
        refreshExecutor.submit {
            try {
                refreshDataSync(context, reqFrom)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    fun refreshDataAsyncWithWakeLock(context: Context, reqFrom: String) {
        Logger2.i(TAG, "${getWidgetType()} refreshDataAsyncWithWakeLock from: $reqFrom ...")
        refreshExecutor.submit {
            try {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "Cyriren::Widget"
                )
                // The 10-second timeout limits how long the device is kept awake if
                // refreshDataSync blocks longer than that.
                wakeLock.acquire(10 * 1000L)
                refreshDataSync(context, reqFrom)
                wakeLock.release()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Blocks the calling thread until the latch is released. await has no timeout, so every path
     * in requestWidgetData and its callback must count the latch down.
     */
    fun refreshDataSync(context: Context, reqFrom: String) {
        try {
            val syncLatch = CountDownLatch(1)
            requestWidgetData(context, syncLatch, reqFrom)
            val enableSyncLog = PBConfigMgr.getInstance().optBool("enable_sync_log", false)
            if (enableSyncLog) {
                Logger2.setEnabled(true)
            }
            syncLatch.await()
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    /**
     * The network callback for one request; it stores the reply, releases the in-flight flag and
     * the latch, and updates the widgets. With the five-argument constructor the status and
     * counter are null. Such subclasses must override getReqIdCounter and getRequestingFlag,
     * because the default getters use !!.
     */
    abstract class BaseWidgetINetCallback<T : BaseWidgetReply>(
        protected val context: Context,
        private val syncLatch: CountDownLatch,
        private val reqFrom: String,
        private val callback: ReplyCallback?,
        private val widgetType: WidgetType,
        private val requestStatus: AtomicBoolean?,
        private val requestCounter: AtomicInteger?,
    ) : INetCallback<T> {
        constructor(context: Context, syncLatch: CountDownLatch, reqFrom: String, callback: ReplyCallback?, widgetType: WidgetType) :
                this(context, syncLatch, reqFrom, callback, widgetType, null, null)

        /**
         * Captured when the callback is created; the optional report uses it as the request
         * duration.
         */
        private val timeStart = System.currentTimeMillis()

        /** Whether the reply carries the md5 of its content, so an unchanged one can be answered from the cache. */
        open val isGenericReply = true

        /** What the widgets show when a request fails: the stored reply of the type. */
        open fun getCachedRsp(): String? = getCachedResponse(widgetType)
        override fun onResult(code: Int, msg: String, reply: T?) {
            // The flag is cleared first, whatever the result, so even a failed reply lets the next
            // request start; the boolean is only logged.
            val userRequestAtomic = getRequestingFlag()
                .compareAndSet(true, false)
            Logger2.i(
                TAG,
                "$widgetType reqId: ${getReqIdCounter().get()} updateRequestStatus:$userRequestAtomic , requesting:${
                    getRequestingFlag()
                } code:$code msg:$msg"
            )
            saveLastWorkTime()
            // The reply is serialised with Gson, and this JSON string is what gets cached and
            // broadcast.
            var bundleStr: String? = if (null == reply) null else Gson().toJson(reply)
            Logger2.i(
                TAG,
                "$widgetType reqId:${getReqIdCounter().get()} content:${bundleStr?.length} permHintInterval:${reply?.config?.permHintInterval}"
            )
            // On 103 or -103 the SNS info, the cached reply and the md5 are cleared. Since the
            // code is not 0, the failure branch then broadcasts getCachedRsp, which by default is
            // now empty.
            if (code == -103 || code == 103) {
                SnsAuthHelper.clearSnsInfo()
                saveResponse(widgetType, "")
                try {
                    saveMd5(widgetType, null)
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                }
            }
            if (code == 0) {
                // Example: stored md5 "a" and reply md5 "b" means the reply is changed, so it is
                // cached with its md5 and config. A reply md5 of "a", null or empty means the
                // widgets get the cached response instead of this reply.
                if (OptWidgetSwitch.isOptWidgetRsp() && isGenericReply) {
                    val lastResponseMd5 = getStoredMd5(widgetType)
                    val hasMd5 = null != reply && !reply.md5.isNullOrEmpty()
                    val isMd5Changed = hasMd5 && reply?.md5 != lastResponseMd5
                    getCachedResponse(widgetType).length
                    if (isMd5Changed) {
                        saveResponse(widgetType, bundleStr ?: "")
                        try {
                            saveMd5(widgetType, reply)
                        } catch (ex: Throwable) {
                            Logger2.e(TAG, "", ex)
                            ex.printStackTrace()
                        }
                        ConfigSaver.saveConfig(context, reply)
                    } else {
                        bundleStr = getCachedResponse(widgetType)
                    }
                } else {
                    // Without the md5 check, every successful reply overwrites the cache; the
                    // stored md5 is left as it was.
                    saveResponse(widgetType, bundleStr ?: "")
                    ConfigSaver.saveConfig(context, reply)
                }
                // Written only on success; it drives the one-minute early cache answer in
                // requestWidgetData.
                MMKVUtil.putLong("last_suc_req_utc", System.currentTimeMillis())
                // The subclass hook runs before the latch is released and the widgets are told.
                onReplyParsed(reply)
                finishRequest(
                    syncLatch,
                    context,
                    bundleStr,
                    widgetType,
                    reqFrom,
                )
            } else {
                // On failure the widgets still get the cached content, or an empty string when
                // getCachedRsp returns null, and the latch is released.
                val cachedRsp = getCachedRsp() ?: ""
                Logger2.w(
                    TAG,
                    "$widgetType request(${getReqIdCounter().get()}) failed code($code) , use cache (len:${cachedRsp.length}), latch countDown to notify UI thread"
                )
                finishRequest(
                    syncLatch,
                    context,
                    cachedRsp,
                    widgetType,
                    reqFrom
                )
            }
            if (null != callback) {
                // The caller sees 0 and 103 unchanged; every other code, -103 included, is
                // reported as -104.
                if (code == 0 || code == 103) {
                    callback.onResult(code, msg, reply)
                } else {
                    callback.onResult(-104, msg, reply)
                }
            }
            // The request result and duration are reported only when the widget_net_req_stat
            // config is on.
            val reportReqResultEvent = PBConfigMgr.getInstance().optBool("widget_net_req_stat", false)
            if (reportReqResultEvent) {
                val eventMap = HashMap<String, String>()
                eventMap["name"] = "app_widget_req"
                eventMap["code"] = code.toString()
                eventMap["from"] = reqFrom
                eventMap["desc"] = msg
                eventMap["duration"] = (System.currentTimeMillis() - timeStart).toString()
                TDMReportUtil.reportEvent3("customPerf", eventMap)
            }
        }

        open fun getReqIdCounter(): AtomicInteger = requestCounter!!
        open fun getRequestingFlag(): AtomicBoolean = requestStatus!!
        open fun onReplyParsed(reply: BaseWidgetReply?) {}
    }
}
