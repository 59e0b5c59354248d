/*
 * Base class for home-screen widget providers that turns each broadcast into rendered widget
 * views. onReceive stores the context and intent in fields before handing off to the framework, so
 * onUpdate reads its reply text and source from that stored intent rather than from its own
 * parameters. onUpdate tells system updates from manual refreshes and page actions, falls back to
 * the cached reply where needed, and parses it with the subclass's parseReply. It then renders one
 * shared RemoteViews through renderWidget, or per-id views through buildRemoteViews and
 * updateWidgetViews. onEnabled and onDisabled keep install times, alarms and cached replies in
 * step with whether any widget is still placed.
 */
package com.alletia.cyriren.appwidget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import app.cyriren.util.MMKVUtil
import app.cyriren.util.UserManager
import com.alletia.common.log.Logger2
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.utils.report.TDMReportUtil
import kotlin.math.abs

private const val TAG = "BaseAppWidget"
/**
 * MMKV key for a time in epoch milliseconds that onUpdate compares with the clock to judge
 * staleness; this class only reads it.
 */
private const val MMKV_KEY_LAST_WORK_UTC = "last_suc_work_utc"

abstract class BaseAppWidget<T : BaseWidgetReply> : AppWidgetProvider() {

    /**
     * Set by onReceive on every broadcast and kept afterwards; null until the first broadcast
     * reaches this instance.
     */
    private var context: Context? = null
    private var intent: Intent? = null
    /**
     * Result of the last successful parseReply in onUpdate; if parseReply throws, the previous
     * value stays and still drives noRole and isNetError.
     */
    private var widgetReply: T? = null

    protected fun getContext(): Context? {
        return context
    }

    protected fun getWidgetReply(): T? {
        return widgetReply
    }

    abstract fun getWidgetName(): String

    abstract fun refreshData()

    /**
     * Called from onUpdate with the reply text, which may have come from the cache; it may throw,
     * and onUpdate catches and logs that.
     */
    abstract fun parseReply(content: String?): T?

    /**
     * The views that every widget id of this provider is rendered from (see renderWidget), or null
     * for widgets that build each id's views from the reply (the other buildRemoteViews).
     */
    open fun buildRemoteViews(
        context: Context,
        noRole: Boolean,
        appWidgetIds: IntArray
    ): RemoteViews? = null

    /** Builds and pushes one widget's views from the reply. */
    open fun buildRemoteViews(
        context: Context,
        noAuth: Boolean,
        widgetId: Int,
        reply: T?,
        showLoadingStatus: Boolean,
        reqFrom: String
    ): RemoteViews? = null

    /** Runs after the reply-built views of one widget are pushed. */
    open fun updateWidgetViews(
        noAuth: Boolean,
        showLoadingStatus: Boolean,
        remoteViews: RemoteViews,
        context: Context,
        widgetId: Int,
        netError: Boolean,
        reqFrom: String?
    ) {
    }

    /** The reply to show: content, or this type's cached reply when content is empty. */
    open fun filterContent(content: String?, appWidgetId: Int): String? {
        return resolveCachedReply(content)
    }

    //是否打开系统定时器定时刷新widget
    private fun isSysUpdateAlarmEnabled(): Boolean {
        // Remote config flag that defaults to true when unset; it gates both alarm re-registration
        // and the data refresh on system updates.
        return WidgetConfigMgr.optBool("widget_sys_update_reg_alarm", true)
    }

    /**
     * android.appwidget.action.APPWIDGET_UPDATE
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        //网络是否断开连接
        val noConnection = AppWidgetHelper.isNetworkUnavailable(context)

        // Read from the intent that onReceive stored, not from onUpdate's parameters, so an
        // onUpdate call with no prior onReceive sees null here.
        var content = intent?.getStringExtra("reply_data")
        val from = intent?.getStringExtra("from")
        // 判断是否为启动系统调用，跟手动点击刷新区分开
        val startFromAlarm =
            (intent?.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    && from == null)
        // A manual refresh needs both from == "manual" and the is_refresh_action extra set to
        // true; either one alone does not count.
        val startFromManualAction = from == "manual"
                && intent?.getBooleanExtra("is_refresh_action", false) == true
        if (startFromManualAction && content.isNullOrBlank()) {
            content = filterContent(content, appWidgetIds.firstOrNull() ?: 0)
        }
        // Only broadcasts without a from extra register their ids with AppWidgetHelper.
        if (from == null) {
            AppWidgetHelper.addWidgetIds(appWidgetIds)
        }

        Logger2.info(TAG, "${getWidgetName()} intent: ${intent?.action} from:$from systemUpdate:$startFromAlarm isManualRefreshAction:$startFromManualAction  content null: ${content.isNullOrEmpty()}")
        if (startFromAlarm) {
            // 触发widget更新一些操作，重新定时器注册等
            if (isSysUpdateAlarmEnabled()) {
                WidgetAlarmManager.startRegisterJob(context)
            }

            content = filterContent(content, appWidgetIds.firstOrNull() ?: 0)

            // widget 需要更新一次数据
            val lastSuc = MMKVUtil.getLong(MMKV_KEY_LAST_WORK_UTC, 0L)
            // With no stored value the default 0 makes the gap the whole epoch time, so the first
            // system update counts as stale; abs also treats a stored time more than 60000 ms in
            // the future as stale.
            val cacheStale = abs(System.currentTimeMillis() - lastSuc) > 60000L
            Logger2.warn(
                TAG,
                "${getWidgetName()} system update event, cache stale:$cacheStale content len:${content?.length}"
            )
            // Example: a last success 30 s ago with a non-empty reply skips refreshData; 90 s ago,
            // or no reply even after the cache fallback, triggers it, as long as the config flag
            // is on.
            if ((cacheStale || content.isNullOrEmpty()) && isSysUpdateAlarmEnabled()) {
                refreshData()
            }
        }

        // 如果是页面跳转需要刷新数据，这里判断一下跳转前的页面
        if (PageHelper.isPageAction(from ?: "")
            && content.isNullOrBlank()) {
            content = filterContent(content, appWidgetIds.firstOrNull() ?: 0)
        }

        // The loading state shows for manual refreshes, and for system updates that found no reply
        // even in the cache.
        val showLoadingStatus = startFromManualAction
                || (startFromAlarm && content.isNullOrEmpty())
        try {
            // parseReply errors are swallowed here, which leaves widgetReply at its previous
            // value.
            widgetReply = parseReply(content)
        } catch (e: Throwable) {
            Logger2.error(TAG, getWidgetName(), e)
            e.printStackTrace()
        }

        //判断是否未授权
        val noRole = widgetReply == null && GameDataReqService.getCachedResponse(getWidgetType()).isNullOrEmpty()
        //如果当前无网络 并且没有数据直接显示无网络页面
        val isNetError = noConnection && (widgetReply == null)
        // noRole holds only when there is neither a parsed reply nor a cached response for this
        // widget type; isNetError instead needs no parsed reply and no network.
        Logger2.info(
            TAG,
            "${getWidgetName()} onUpdate  isNetError:$isNetError noConnection:$noConnection noAuth:$noRole showLoadingStatus:$showLoadingStatus widgetReply null:${widgetReply == null}"
        )
        // The full reply text is logged only when the user environment value is 0.
        if (UserManager.instance.env == 0) {
            Logger2.debug(TAG, "${getWidgetName()} debug content: $content")
        }
        // 构建 RemoteViews
        val remoteViews = buildRemoteViews(
            context,
            noRole,
            appWidgetIds
        )

        // On a system update with no reply and the flag on, startRegisterJob therefore runs twice
        // in one onUpdate.
        if (showLoadingStatus) {
            WidgetAlarmManager.startRegisterJob(context)
        }
        for (appWidgetId in appWidgetIds) {
            // A null shared view selects the per-id path; a null per-id view skips that id without
            // pushing anything to it.
            if (remoteViews == null) {
                val views = buildRemoteViews(context, noRole, appWidgetId, widgetReply, showLoadingStatus, from ?: "")
                    ?: continue
                updateWidgetViews(noRole, showLoadingStatus, views, context, appWidgetId, isNetError, from)
                continue
            }
            // 构建 RemoteViews 更新对应的 Widget
            renderWidget(
                noRole,
                showLoadingStatus,
                remoteViews,
                context,
                appWidgetId,
                isNetError,
                from
            )
        }
    }

    /**
     * Returns this type's cached response only when content is null or empty and the cache is
     * non-empty; otherwise content comes back unchanged, so a blank but non-empty string passes
     * through.
     */
    private fun resolveCachedReply(content: String?): String? {
        val uid = UserManager.instance.uid
        val cached = GameDataReqService.getCachedResponse(getWidgetType())
        if (content.isNullOrEmpty() && cached.isNotEmpty()) {
            Logger2.debug(TAG, "${getWidgetName()} use cached widget reply for $uid cache len:${cached.length}")
            return cached
        }
        return content
    }

    /**
     * Hook for the shared-views path of onUpdate, called once per widget id with the same
     * RemoteViews; the default does nothing.
     */
    open fun renderWidget(
        noRole: Boolean,
        showLoadingStatus: Boolean,
        remoteViews: RemoteViews,
        context: Context,
        appWidgetId: Int,
        isNetError: Boolean,
        fromAction: String?
    ) {
    }

    /**
     * Helper for subclasses: it shows the content layout and hides the error and no-role layouts
     * whatever noRole and isNetError are, passes those flags only to bindRefreshEvent, and then
     * pushes the views.
     */
    protected fun updateWidgetViews(
        remoteViews: RemoteViews,
        context: Context,
        appWidgetId: Int,
        noRole: Boolean,
        appWidgetManager: AppWidgetManager,
        isNetError: Boolean,
        showLoadingStatus: Boolean
    ) {
        remoteViews.setViewVisibility(R.id.widget_content_layout, View.VISIBLE)
        remoteViews.setViewVisibility(R.id.net_error_layout, View.GONE)
        remoteViews.setViewVisibility(R.id.no_role_layout, View.GONE)

        AppWidgetHelper.bindRefreshEvent(
            context,
            appWidgetId,
            remoteViews,
            getWidgetType(),
            noRole,
            true,
            isNetError,
            showLoadingStatus
        )
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
    }

    /**
     * The name "vs" maps to TYPE_PK; every other name maps to TYPE_FRIEND. The shop and battle
     * widgets give their own type.
     */
    open fun getWidgetType(): WidgetType {
        return if (getWidgetName() == "vs") {
            WidgetType.TYPE_PK
        } else {
            WidgetType.TYPE_FRIEND
        }
    }

    /**
     * 使用者可以从 Home Screen 上移除该 Widget
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Drops only the removed ids from AppWidgetHelper; install time, alarms and cached replies
        // are handled in onDisabled.
        AppWidgetHelper.removeWidgetIds(appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            Logger2.info(TAG, "onDeleted ${getWidgetName()} appWidgetId:$appWidgetId")
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // Stored before super.onReceive so that onUpdate and the other callbacks it dispatches to
        // can read them.
        this.intent = intent
        this.context = context
        // Any error from the framework dispatch or a subclass hook is reported as an
        // onreceiver_error event, not rethrown.
        try {
            super.onReceive(context, intent)
        } catch (e: Throwable) {
            e.printStackTrace()
            TDMReportUtil.reportEvent3(
                "ei", hashMapOf(
                    "name" to "onreceiver_error",
                    "extra" to "${e.message}"
                )
            )
        }
    }

    /**
     * 当 Widget 数目从 0 到 >= 1 时，会调用该方法，这里可以初始化或启动服务，一些条件判定等
     */
    override fun onEnabled(context: Context) {
        try {
            val name = getWidgetName()
            UserManager.instance.state = AppWidgetHelper.getInstalledWidgetTypes(context)
            WidgetAlarmManager.startRegisterJob(context)
            val installTime = AppWidgetHelper.getInstallTime(name)
            // A stored install time of 0 marks a first add for this widget name, so widget_add is
            // reported once until onDisabled resets the time.
            val newWidgetAdded = (installTime == 0L)
            if (newWidgetAdded) {
                MMKVUtil.putLong(AppWidgetHelper.getInstallTimeKey(name), System.currentTimeMillis())
            }
            // For a new widget installTime is 0, so installDelta logs the raw current time.
            Log.i(TAG, "onEnabled $name installDelta:${System.currentTimeMillis() - installTime} newAdded:$newWidgetAdded")

            if (newWidgetAdded) {
                TDMReportUtil.reportEvent3("ei", hashMapOf(
                    "name" to "widget_add",
                    "type" to name,
                    "duration" to AlarmManager.INTERVAL_HALF_HOUR.toString()
                ))
            }
            PermissionHintAssistant.saveInstallTime()
        } catch (e: Throwable) {
            Logger2.error(TAG, "", e)
        }
    }

    /**
     * 当 Widget 的数目从 N 到 0 时，会调用该方法，这里可以进一步清除数据或者停止服务
     */
    override fun onDisabled(context: Context) {
        try {
            Logger2.info(TAG, "${getWidgetName()} onDisabled ${getWidgetName()}")
            UserManager.instance.state = AppWidgetHelper.getInstalledWidgetTypes(context)
            AppWidgetHelper.resetInstallTime(getWidgetName())
            // Read before the cache clearing below, so the extra field reports whether a reply was
            // cached when this type was removed.
            val cachedReply: CharSequence = GameDataReqService.getCachedResponse(getWidgetType()) ?: ""
            TDMReportUtil.reportEvent3("ei", hashMapOf(
                "name" to "widget_delete",
                "type" to getWidgetName(),
                "code" to AppWidgetHelper.getInstalledWidgetTypes(context).toString(),
                "extra" to cachedReply.isEmpty().toString()
            ))
            // While other widgets remain, alarms, permission hints and cached replies are all
            // kept.
            if (AppWidgetHelper.hasAnyWidget(context)) {
                Logger2.info(
                    TAG,
                    "${getWidgetName()} install widget type:${UserManager.instance.state}"
                )
                return
            }

            WidgetAlarmManager.cancelAll(context)
            Logger2.info(TAG, "${getWidgetName()} all widgets were removed, will clear alarm")
            PermissionHintAssistant.clearInstallTime()
            PermissionHintAssistant.clearLastAutoRefreshTime()
            PermissionHintAssistant.clearClickCancel()
            //清除缓存的widget数据
            for (type in WidgetType.values()) {
                GameDataReqService.saveResponse(type, "")
            }

        } catch (e: Throwable) {
            Logger2.error(TAG, getWidgetName(), e)
        }
    }


}
