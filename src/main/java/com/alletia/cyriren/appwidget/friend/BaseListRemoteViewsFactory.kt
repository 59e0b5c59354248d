/*
 * Feeds a home-screen widget's friend list: it parses friends from the launching Intent's JSON
 * extra, builds one RemoteViews row per friend with nickname, online status and avatar, and asks
 * every widget instance of the matching size to reload. Avatars are either read synchronously per
 * row or, when the sync_load_widget_head switch is off, set from local data first while Glide
 * fetches them in the background. loadStatusMap records each avatar URL's fetch state and is
 * shared with FriendHeaderTarget, which marks fetches done and triggers a final full refresh once
 * none is in flight. A Handler retries full refreshes with doubling delays until every load
 * finishes or the delay passes its cap.
 */
package com.alletia.cyriren.appwidget.friend

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Message
import android.text.format.DateUtils
import android.util.ArrayMap
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.common.log.Logger2
import com.alletia.cyriren.appwidget.AppWidgetHelper2
import com.alletia.cyriren.appwidget.CyrirenAppLargeWidget
import com.alletia.cyriren.appwidget.CyrirenAppSmallWidget
import com.alletia.cyriren.appwidget.R
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.appwidget.util.BitmapHelper
import com.alletia.cyriren.utils.report.TDMReportUtil
import com.alletia.avif.WidgetImageLoader
import app.cyriren.util.MMKVUtil
import app.cyriren.util.UserManager
import java.lang.ref.WeakReference
import kotlin.math.pow

abstract class BaseListRemoteViewsFactory(private val context: Context, private val intent: Intent) :
    RemoteViewsService.RemoteViewsFactory {

    /**
     * Parsed in loadData; stays null when the extra is missing, since Gson returns null for null
     * input, and getCount then reports zero rows.
     */
    private var friendList: List<WidgetFriend>? = null
    private var smallWidget = false
    private var appWidgetId: Int? = null
    /**
     * Read in onCreate with a default of true; false switches avatars to the Glide path and starts
     * the retry timer.
     */
    private var syncLoadHead = false
    /**
     * Avatar edge in pixels from R.dimen.friend_head_size, set in onCreate and used both to load
     * and to resize every header bitmap.
     */
    private var headSize = 0
    /**
     * Handler-driven refreshes since the last reset; triggerAsyncRefresh uses it as the exponent
     * of the retry delay.
     */
    private var refreshCount = 0
    /**
     * Avatar URL to fetch state: no entry means never requested, false means a Glide request is in
     * flight, true means it finished, whether it succeeded or failed.
     */
    internal val loadStatusMap = ArrayMap<String, Boolean>()
    /**
     * Row views keyed by avatar URL and held weakly, so a collected view is skipped by
     * refreshListItem; emptied on every reset.
     */
    internal val remoteViewsCache = hashMapOf<String, WeakReference<RemoteViews>>()
    /**
     * Starting value only; onCreate replaces it through loadGlideTimeout.
     */
    private var glideTimeoutMs = 5000
    private var curIntervalMs = 1000L


    /**
     * Re-applies the avatar to a cached row from the local image loader. createWhenMiss is true
     * only once all fetches are done, so a missing bitmap then gets the error header, while during
     * loading a miss leaves the row unchanged. Exceptions are logged and swallowed so one bad row
     * cannot stop the loop in fullRefresh.
     */
    private fun refreshListItem(
        context: Context,
        cacheKey: String,
        createWhenMiss: Boolean,
        headSize: Int
    ) {
        try {
            val remoteViews = remoteViewsCache[cacheKey]?.get()
            if (remoteViews == null) {
                Logger2.w(TAG, "doRefreshListItem remoteview is recycled, url:" + cacheKey)
                return
            }
            val bitmap =
                WidgetImageLoader.loadAvatarBitmap(context, cacheKey, headSize, true)
            if (bitmap == null) {
                if (createWhenMiss) {
                    Logger2.w(TAG, "doRefreshListItem load done, but get bitmap null for $cacheKey")
                    setErrorHeader(headSize, remoteViews)
                    return
                }
                Logger2.w(TAG, "doRefreshListItem get bitmap null for $cacheKey return!!")
                return
            }
            Logger2.i(TAG, "doRefreshListItem setbitmap")
            remoteViews.setImageViewBitmap(R.id.friend_header, bitmap)
        } catch (ex: Throwable) {
            ex.printStackTrace()
            Logger2.e(TAG, "", ex)
        }
    }

    /**
     * Reads the friend list, the size flag and the widget id from the Intent extras, with
     * appWidgetId falling back to 0. A parse failure is logged and leaves friendList as it was,
     * and the log switch is synced in finally either way.
     */
    private fun loadData() {
        var inputJson: String? = null
        try {
            val type =
                object : TypeToken<List<WidgetFriend>>() {}.type
            inputJson = intent.getStringExtra("friend_list_data")
            smallWidget = intent.getBooleanExtra("small_widget", false)
            appWidgetId = intent.getIntExtra("widget_id", 0)
            friendList = Gson().fromJson<List<WidgetFriend>>(inputJson, type)
            Logger2.important(
                TAG,
                "get friendList size: ${friendList?.size} content length: ${inputJson?.length} appWidgetId:$appWidgetId"
            )
            reportRemoteCall()
        } catch (ex: Throwable) {
            ex.printStackTrace()
            Logger2.e(TAG, "getData", ex)
        } finally {
            try {
                WidgetConfigMgr.syncLogSwitch()
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Example: a configured 1500 is raised to 5000, a missing key yields 10000, and any value of
     * 2000 or more is used as is.
     */
    private fun loadGlideTimeout() {
        this.glideTimeoutMs = WidgetConfigMgr.optInt("glide_timeout", 10000)
        if (this.glideTimeoutMs < 2000) {
            this.glideTimeoutMs = 5000
        }
    }

    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val isIntervalTertiaryAllDataReady = isAllLoadDone()
            if (msg.what == MSG_FULL_REFRESH) {
                // Incremented before triggerAsyncRefresh runs, so each retry waits twice as long
                // as the one before.
                refreshCount += 1
                Logger2.i(
                    TAG,
                    "handleMessage curRefreshCnt:$curIntervalMs isLoadDone:$isIntervalTertiaryAllDataReady"
                )
                fullRefresh(isIntervalTertiaryAllDataReady)
                if (!isIntervalTertiaryAllDataReady) {
                    Logger2.d(TAG, "handleMessage will call triggerAsyncRefresh")
                    triggerAsyncRefresh()
                } else {
                    resetAsyncRefresh("handler")
                    Logger2.d(TAG, "handleMessage all load done, reset status")
                }
            }
        }
    }

    /**
     * Refreshes the cached rows, then notifies every instance of the small or large widget class,
     * not only the one in appWidgetId, so each reloads its online_lv list.
     */
    internal fun fullRefresh(isLoadDone: Boolean) {
        for (key in remoteViewsCache.keys) {
            refreshListItem(context, key, isLoadDone, headSize)
        }
        val widgetClass = if (smallWidget) {
            CyrirenAppSmallWidget::class.java
        } else {
            CyrirenAppLargeWidget::class.java
        }
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widgetIds: IntArray =
            appWidgetManager.getAppWidgetIds(ComponentName(context, widgetClass))
        Logger2.i(
            TAG,
            "will full refresh listview with widgetId:" + widgetIds.contentToString()
        )
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.online_lv)
    }


    // 每天最多上报一次 remote_service 事件
    private fun reportRemoteCall() {
        // The switch named report_rs_call turns reporting off when true. The day check reads the
        // timestamp that LastReportTimeCallback stores after the report returns; a stored 0 is
        // never today, so a first run reports unless switched off.
        kotlin.runCatching {
            if (WidgetConfigMgr.optBool("report_rs_call", false)) {
                Logger2.i(TAG, "remote disable")
                return@runCatching
            }
            if (DateUtils.isToday(MMKVUtil.getLong("last_report_time", 0L))) {
                Logger2.d(TAG, "last report key")
                return@runCatching
            }
            TDMReportUtil.reportEvent3(
                "ei", mapOf("name" to "remote_service"),
                LastReportTimeCallback("last_report_time")
            )
        }.onFailure {
            it.printStackTrace()
        }
    }


    /**
     * Returns the retry schedule to its start: counter 0, interval back to INITIAL_DELAY, queued
     * refresh removed and row cache emptied. loadStatusMap is kept, so finished fetches are not
     * requested again.
     */
    internal fun resetAsyncRefresh(scene: String) {
        Logger2.important(TAG, "resetAsyncRefresh from scene:$scene")
        refreshCount = 0
        curIntervalMs = INITIAL_DELAY
        handler.removeMessages(MSG_FULL_REFRESH)
        remoteViewsCache.clear()
    }

    /**
     * Decodes the bundled error drawable on every call and scales it to headSize with
     * BitmapHelper.resize before setting it as the header.
     */
    private fun setErrorHeader(
        headSize: Int,
        remoteViews: RemoteViews
    ) {
        val origin = BitmapFactory.decodeResource(
            context.resources,
            R.drawable.ic_head_load_error
        )
        val bitmap = BitmapHelper.resize(origin, headSize)
        remoteViews.setImageViewBitmap(
            R.id.friend_header,
            bitmap
        )
    }

    /**
     * Branches on the URL's loadStatusMap entry: true or false shows the local bitmap, or the
     * error header when there is none, without a new request; no entry shows the local bitmap,
     * marks the URL in flight and starts a single Glide request. Each URL is therefore fetched at
     * most once until onCreate clears the map.
     */
    private fun updateFriendHeaderAsync(
        oriUrl: String,
        headSize: Int,
        remoteViews: RemoteViews
    ) {
        // 1.获取本地图片
        val iconBitmap =
            WidgetImageLoader.loadAvatarBitmap(context, oriUrl, headSize, true) // 从本地获取bitmap，不管是否为晰图。
        val loadDone = loadStatusMap[oriUrl]
        if (loadDone == true) {
            val startTs = System.currentTimeMillis()
            Logger2.i(
                TAG,
                "updateFriendHeaderAsync->syncGetBitmap isSmallWidget:$smallWidget takes:" + (System.currentTimeMillis() - startTs) + " ms iconBitmap null:" + (iconBitmap == null) + ' ' + oriUrl
            )
            if (iconBitmap != null) { // load done，直接获取本地图片。
                remoteViews.setImageViewBitmap(R.id.friend_header, iconBitmap)
            } else { // load done，本地图片没了，很抱歉出错了
                setErrorHeader(headSize, remoteViews)
            }
            return
        } else if (loadDone == false) { // 正在load，但是没有缓存，说明就得用错误头像。
            Logger2.i(TAG, "$oriUrl loading, skip")
            if (iconBitmap != null) {
                remoteViews.setImageViewBitmap(R.id.friend_header, iconBitmap)
            } else {
                setErrorHeader(headSize, remoteViews)
            }
            return
        } else {
            // 先设置本地图片，再用 Glide 异步加载
            remoteViews.setImageViewBitmap(R.id.friend_header, iconBitmap) // 设置本地图片
            // Set before the request starts, so rows built for the same URL meanwhile take the
            // in-flight branch instead of starting another request.
            loadStatusMap[oriUrl] = false
            val optimizedUrl = WidgetImageLoader.toOptimizedUrl(oriUrl)
            // Glide fetches the optimized URL, while factory state stays keyed by the original
            // URL, which the target carries as its key.
            Glide.with(context)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .timeout(glideTimeoutMs)
                .load(optimizedUrl)
                .format(DecodeFormat.PREFER_RGB_565)
                .transform(
                    CenterCrop()
                )
                .into(
                    FriendHeaderTarget(
                        oriUrl,
                        this,
                        optimizedUrl
                    )
                )
        }
    }

    /**
     * Idle and online share one label and color; any other value, unknown ones included, is shown
     * as offline with text formatted from lastLoginTime multiplied by 1000.
     */
    private fun bindOnlineStatus(
        remoteViews: RemoteViews,
        friend: WidgetFriend,
        headSize: Int
    ) {
        remoteViews.setTextViewText(R.id.nick_name, friend.nickname)
        var text: String
        var textColor: Int
        var iconId = 0
        Log.d(TAG, "onlineValue:" + friend.onlineValue)
        when (friend.onlineValue) {
            OnlineType.WIDGET_ONLINE_TYPE_IDLE, OnlineType.WIDGET_ONLINE_TYPE_ONLINE -> {
                text = context.getString(R.string.staus_lobyy_idle)
                textColor = context.resources.getColor(R.color.online_status_txt_color)
                iconId = R.drawable.ic_online
                remoteViews.setViewVisibility(R.id.img_intimacy, View.VISIBLE)
            }
            OnlineType.WIDGET_ONLINE_TYPE_GAMING -> {
                text = context.getString(R.string.staus_gaming)
                textColor = context.resources.getColor(R.color.gaming_status_icon_color)
                iconId = R.drawable.ic_gaming
                remoteViews.setViewVisibility(R.id.img_intimacy, View.VISIBLE)
            }
            else -> {
                text = AppWidgetHelper2.formatOnlineStatus(context, friend.lastLoginTime * 1000)
                // The offline text color differs between the small and large layouts.
                textColor = if (smallWidget) {
                    context.resources.getColor(R.color.small_widget_offline_color)
                } else {
                    context.resources.getColor(R.color.offline_status_icon_color)
                }
                iconId = R.drawable.status_offline
            }
        }
        // The status icon is set only when the user manager reports no support; either way the
        // intimacy view ends up hidden by the last line.
        if (!UserManager.getInstance().isSupported()) {
            remoteViews.setImageViewResource(R.id.img_intimacy, iconId)
        }
        remoteViews.setTextViewText(R.id.online_status, text)
        remoteViews.setTextColor(R.id.online_status, textColor)
        // 强行屏蔽火焰
        remoteViews.setViewVisibility(R.id.img_intimacy, View.GONE)
    }

    /**
     * 微件列表控件加载后台数据时的View
     */
    override fun getLoadingView(): RemoteViews {
        return RemoteViews(
            context.packageName,
            R.layout.online_friend_item_loading
        )
    }

    override fun getCount(): Int {
        Logger2.i(TAG, "getCount:" + friendList?.size)
        return friendList?.size ?: 0
    }

    /**
     * A null or empty list, an index outside the list or any failure while building falls through
     * to a bare large-layout row, even on the small widget; the log switch is synced on every
     * call.
     */
    override fun getViewAt(position: Int): RemoteViews {
        try {
            if (friendList != null && friendList!!.isNotEmpty()) {
                val item = friendList!![position]
                return buildItemView(item, position)
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            Logger2.e(TAG, "getViewAt ", ex)
        } finally {
            try {
                WidgetConfigMgr.syncLogSwitch()
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }
        return RemoteViews(context.packageName, R.layout.online_friend_item_large)
    }

    /**
     * Builds one row from the layout that matches the widget size. The avatar comes either
     * synchronously from WidgetImageLoader or through updateFriendHeaderAsync, and the fill-in
     * Intent carries the row position as item_pos for clicks on the row's root view.
     */
    open fun buildItemView(friend: WidgetFriend, pos: Int): RemoteViews {
        val views = RemoteViews(
            context.packageName,
            if (smallWidget) R.layout.online_friend_item_small else R.layout.online_friend_item_large
        )
        bindOnlineStatus(views, friend, pos)
        if (syncLoadHead) {
            try {
                val iconBitmap: Bitmap? =
                    WidgetImageLoader.loadAvatarBitmap(context, friend.avatar, headSize)
                try {
                    if (WidgetConfigMgr
                            .optBool("report_bitmap_size", false)
                    ) {
                        // Reported only above 2 * 1024 * 1024 = 2,097,152 bytes; a null bitmap
                        // counts as 0 and is never reported.
                        val bmpSize = iconBitmap?.allocationByteCount ?: 0
                        if (bmpSize > 2 * 1024 * 1024) {
                            TDMReportUtil.reportEvent3(
                                "ei", mapOf(
                                    "name" to "large_widget_bmp",
                                    "size" to iconBitmap?.allocationByteCount.toString(),
                                    "desc" to friend.avatar,
                                    "scence" to "icon"
                                )
                            )
                        }
                    }
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                }
                if (iconBitmap != null) {
                    views.setImageViewBitmap(R.id.friend_header, iconBitmap)
                } else {
                    setErrorHeader(headSize, views)
                }
            } catch (ex: Throwable) {
                setErrorHeader(headSize, views) // 拉取出错了，就先用错误头像。
                ex.printStackTrace()
                Logger2.e(TAG, "", ex)
            }
        } else { // 异步对列更新
            updateFriendHeaderAsync(friend.avatar, headSize, views)
        }
        val extras = Intent()
        extras.putExtra("item_pos", pos)
        views.setOnClickFillInIntent(
            if (smallWidget) R.id.item_small else R.id.item_large,
            extras
        )
        return views
    }

    /**
     * True when every recorded fetch has finished, and also for an empty map, since all on an
     * empty collection is true; an exception while iterating yields true as well, which ends the
     * retries.
     */
    fun isAllLoadDone(): Boolean {
        try {
            return loadStatusMap.values.all { it }
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
        return true
    }

    /**
     * Factory方法
     *
     * 微件列表控件初始化
     * 只有在第一次创建时才调用这个方法
     */
    override fun onCreate() {
        // Clearing loadStatusMap lets every avatar be fetched once more. In async mode the
        // schedule is reset and the first refresh is queued INITIAL_DELAY, 1000 ms, later.
        try {
            loadData()
            loadStatusMap.clear()
            this.syncLoadHead =
                WidgetConfigMgr.optBool(
                    "sync_load_widget_head",
                    true
                )
            loadGlideTimeout()
            this.headSize = context.resources.getDimensionPixelOffset(R.dimen.friend_head_size)
            Logger2.i(
                TAG,
                "RemoteViewsFactory onCreate, clear loadStatusMap syncLoadFriendHead:$syncLoadHead timeoutInMs:$glideTimeoutMs"
            )
            if (!syncLoadHead) {
                resetAsyncRefresh("onCreate")
                triggerAsyncRefresh()
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            Logger2.e(TAG, "", ex)
        }
    }

    /**
     * 当调用notifyAppWidgetViewDataChanged方法，系统会先调用onDataSetChanged,然后再调用getViewAt更新列表
     */
    override fun onDataSetChanged() {
        Logger2.d(TAG, "onDataSetChanged friendList:" + friendList?.size)
    }

    /**
     * 收集列表控件的时候调用
     */
    override fun onDestroy() {
        Logger2.important(TAG, "onDestroy ")
        // Removing the queued refresh ends the retry chain; Glide requests already started are
        // left running.
        handler.removeMessages(MSG_FULL_REFRESH)
        try {
            WidgetConfigMgr.syncLogSwitch()
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    /**
     * Delay is INITIAL_DELAY * 2^refreshCount: counts 0 to 4 give 1, 2, 4, 8 and 16 seconds, and
     * count 5 gives 32000 ms, above MAX_DELAY, so at most five handler refreshes run per reset.
     * Removing before sending keeps at most one refresh queued.
     */
    fun triggerAsyncRefresh() {
        curIntervalMs = (INITIAL_DELAY * 2.0.pow(refreshCount)).toLong()
        if (curIntervalMs > MAX_DELAY) {
            Logger2.d(
                TAG,
                "reached maximum retry attempts. Stopping refresh curInterval:$curIntervalMs MAX_DELAY:$MAX_DELAY."
            )
            return
        }
        Logger2.d(
            TAG,
            "triggerAsyncRefresh curInterval:$curIntervalMs with max delay:$MAX_DELAY"
        )

        handler.removeMessages(MSG_FULL_REFRESH)
        handler.sendEmptyMessageDelayed(MSG_FULL_REFRESH, curIntervalMs)
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    companion object {
        private const val MSG_FULL_REFRESH = 0x01
        internal const val TAG = "ListWidgetService"
        /**
         * Base retry delay in milliseconds, doubled per retry up to MAX_DELAY.
         */
        private const val INITIAL_DELAY: Long = 1000
        private const val MAX_DELAY: Long = 16000 // 最大不超过 16 秒
    }

}
