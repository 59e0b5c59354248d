/*
 * Builds and binds the RemoteViews pieces shared by the app's home-screen widgets: click
 * PendingIntents that launch the app with a deep-link Uri, the refresh button broadcast, the
 * friend list adapter and the activity badge. Launch links go from getOpenGameIntent through
 * buildJumpUrl and buildUriWithExtra, which merge a JSON extra and scene tags into the query, and
 * then to getLaunchPendingIntent. Placed widgets are found by asking AppWidgetManager about each
 * provider class, and hasInstalledWidget records their ids in a shared synchronized set. Pinning a
 * widget is a two-step flow kept in object state: requestPinWidget sets isPinningAppWidget and
 * widgetType, and notifyAddResult reports the outcome, informs the listener and clears the flag.
 */
package com.alletia.cyriren.appwidget

import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.SparseIntArray
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast
import androidx.annotation.RequiresPermission
import com.google.gson.Gson
import com.alletia.avif.WidgetImageLoader
import com.alletia.common.log.AppLog
import com.alletia.cyriren.appwidget.WidgetCommonType.DartAppWidgetType
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.appwidget.battle.CyrirenBattleWidget
import com.alletia.cyriren.appwidget.comm.CyrirenCommercialWidget
import com.alletia.cyriren.appwidget.friend.LargeListWidgetService
import com.alletia.cyriren.appwidget.pk.CyrirenPopularVSWidget
import com.alletia.cyriren.appwidget.friend.WidgetActivity
import com.alletia.cyriren.appwidget.friend.WidgetReply
import com.alletia.cyriren.appwidget.util.TimeFormatter
import com.alletia.cyriren.utils.MmkvUtil
import com.alletia.cyriren.utils.SafeUriParser
import com.alletia.cyriren.utils.UserManager
import com.alletia.cyriren.utils.report.TDMReportUtil
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Random

object AppWidgetHelper {

    /**
     * Filled by hasInstalledWidget and addWidgetIds. Collections.synchronizedSet guards single
     * adds and removes across threads, but iterating the set returned by getWidgetIds needs a
     * synchronized block on that set.
     */
    private val appWidgetIds: MutableSet<Int> = Collections.synchronizedSet(HashSet())

    /**
     * Starts with capacity 10 and is never written here. getWidgetSize hands out this same
     * instance, so entries put by one caller are seen by all callers.
     */
    private val equalSizeInfo = SparseIntArray(10)

    /**
     * These are all the provider classes the helper checks. hasAnyWidget and
     * getInstalledWidgetTypes loop over them in this order, so a new widget provider must be
     * listed here to be detected.
     */
    private val widgetClasses: List<Class<out BaseAppWidget<out BaseWidgetReply>>> = listOf(
        CyrirenAppLargeWidget::class.java,
        CyrirenCommercialWidget::class.java,
        CyrirenBattleWidget::class.java,
        CyrirenAppSmallWidget::class.java,
        CyrirenPopularVSWidget::class.java
    )


    /**
     * Builds a key for each type, so widgetType "battle" gives "battle_install_time".
     */
    fun getInstallTimeKey(widgetType: String): String {
        return widgetType + "_install_time"
    }

    /**
     * Returns 0 when the key was never written or was reset.
     */
    fun getInstallTime(widgetType: String): Long {
        return MmkvUtil.getLong(getInstallTimeKey(widgetType), 0L)
    }

    /**
     * Stores 0 rather than removing the key, and getInstallTime reads that the same as never
     * installed.
     */
    fun resetInstallTime(widgetType: String) {
        MmkvUtil.putLong(getInstallTimeKey(widgetType), 0L)
    }


    /**
     * Duplicates collapse in the set, so re-adding ids that are already present changes nothing.
     */
    fun addWidgetIds(ids: IntArray) {
        appWidgetIds.addAll(ids.toSet())
    }

    fun removeWidgetIds(ids: IntArray) {
        appWidgetIds.removeAll(ids.toSet())
    }

    /**
     * Returns the live synchronized set, not a copy, so later add and remove calls show through to
     * the caller.
     */
    fun getWidgetIds(): Set<Int> {
        return appWidgetIds
    }

    fun getWidgetSize(): SparseIntArray = equalSizeInfo

    /** The background that the friend widget's reply set (see AppWidgetHelper2.cacheBigBgPath). */
    fun getAvatarUrl(): String = MmkvUtil.getString("big_bg_path")

    fun buildUriWithExtra(urlStr: String?, extraStr: String?, extra: Map<String, String>?): Uri? {
        var jumpUri = SafeUriParser.parseUri(urlStr)
        // With nothing to merge, the parsed Uri is returned as it is, null included.
        if (extraStr.isNullOrEmpty() && extra == null) {
            return jumpUri
        }
        // When urlStr does not parse but there is extra data, a bare "?" Uri is used so the query
        // can still be built on it.
        if (jumpUri == null && (!extraStr.isNullOrEmpty() || extra != null)) {
            jumpUri = SafeUriParser.parseUri("?")
        }
        try {
            val m = HashMap<String, String>()
            try {
                // A null, empty or non-object extraStr throws here, because a null result fails
                // the non-null HashMap type. The error is only logged, which leaves m with just
                // the entries from extra.
                val extraMap: HashMap<*, *> = Gson().fromJson(
                    extraStr,
                    HashMap::class.java
                )
                // The cast is unchecked, so Gson may leave non-String values here. They are only
                // handed to toJson below, which serializes them whatever their actual type.
                @Suppress("UNCHECKED_CAST")
                m.putAll(extraMap as Map<String, String>)
            } catch (e: Throwable) {
                AppLog.warn("AppWidgetHelper", "parse json, safe ignore, ${e.message}")
            }
            if (extra != null) {
                m.putAll(extra)
            }
            val newExtraStr = Gson().toJson(m)
            // Any failure while building goes to the outer catch, which returns jumpUri without
            // the extra.
            return jumpUri!!.buildUpon().appendQueryParameter("extra", newExtraStr).build()
        } catch (e: Throwable) {
            e.printStackTrace()
            AppLog.error("AppWidgetHelper", "", e)
        }
        return jumpUri
    }

    private fun buildJumpUrl(
        baseJumpUrl: String?,
        isActivity: Boolean,
        scene: OpenGameScene,
        reply: WidgetReply?
    ): String? {
        try {
            var jumpUrl = baseJumpUrl

            val sceneName = getSceneName(isActivity, scene)

            if (!jumpUrl.isNullOrEmpty()) {
                val extra = hashMapOf("type" to "2", "scene" to sceneName)
                var uri: Uri? = buildUriWithExtra(jumpUrl, reply?.statCookie, extra)
                uri = uri?.buildUpon()?.appendQueryParameter("type", "2")
                    ?.appendQueryParameter("scene", sceneName)?.build()

                // If buildUriWithExtra gave null, the link becomes null here, and the later
                // PendingIntent carries no data Uri.
                jumpUrl = uri?.toString()
            }

            return jumpUrl
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return baseJumpUrl
    }

    /**
     * Sets the bitmap on the given RemoteViews and pushes it to one widget. With the
     * partial_update_wgt switch on (default true), only the actions in remoteView are merged into
     * the widget's current views. With it off, the views are replaced wholesale, so remoteView
     * must then describe the whole layout.
     */
    fun updateWidgetBitmap(bitmap: Bitmap?, context: Context, remoteView: RemoteViews, viewId: Int, widgetId: Int) {
        try {
            remoteView.setImageViewBitmap(viewId, bitmap)

            val awm = AppWidgetManager.getInstance(context)
            if (WidgetConfigMgr.optBool("partial_update_wgt", true)) {
                awm.partiallyUpdateAppWidget(widgetId, remoteView)
            } else {
                awm.updateAppWidget(widgetId, remoteView)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            AppLog.error("BaseAppWidget", "", e)
        }
    }

    /**
     * Picks the scene's link from the reply, adds tracking parameters through buildJumpUrl and
     * wraps the result in a launch PendingIntent. reqCode becomes the PendingIntent request code,
     * so callers pass distinct codes to keep their intents apart. A null reply gives a null link,
     * and the intent then just opens the app.
     */
    private fun getOpenGameIntent(context: Context, reqCode: Int, scene: OpenGameScene, data: WidgetReply?): PendingIntent? {
        var baseJumpUrl: String? = null
        when (scene) {
            OpenGameScene.ACTIVITY -> {
                baseJumpUrl = data?.activity?.jump
            }
            OpenGameScene.FRIEND_LIST -> {
                // The friends link falls back to the config default when it is missing or empty.
                baseJumpUrl = if (data?.friends?.jump.isNullOrEmpty()) data?.config?.defaultJump else data?.friends?.jump
            }
            OpenGameScene.RECALL -> {
                baseJumpUrl = data?.config?.defaultJump
            }
            OpenGameScene.UNIVERSAL -> {
                baseJumpUrl = data?.config?.defaultJump
            }
        }

        baseJumpUrl = buildJumpUrl(baseJumpUrl, scene == OpenGameScene.ACTIVITY, scene, data)

        AppLog.info(TAG, "$scene getOpenIntent with url: $baseJumpUrl")
        return getLaunchPendingIntent(context, reqCode, SafeUriParser.parseUri(baseJumpUrl))
    }

    /**
     * ACTIVITY arrives through isActivity and wins over scene. RECALL and UNIVERSAL both map to
     * "other".
     */
    private fun getSceneName(isActivity: Boolean, scene: OpenGameScene): String {
        return when {
            isActivity -> "activity"
            scene == OpenGameScene.FRIEND_LIST -> "friends"
            else -> "other"
        }
    }

    fun getLaunchPendingIntent(context: Context, reqCode: Int, data: Uri?): PendingIntent? {
        val pkgName = context.getPackageName()

        // Returns null when the package has no launcher activity. Otherwise the link is set as the
        // data Uri of the launch intent.
        val intent = context.getPackageManager().getLaunchIntentForPackage(pkgName) ?: return null
        intent.data = data
        // API 31+ requires an explicit mutability flag; it is mutable so that a list row's fill-in
        // intent can add its extras when this is a list's template. On older versions
        // CANCEL_CURRENT replaces any matching PendingIntent, so the newly set data Uri takes effect.
        val pendingIntent = PendingIntent.getActivity(context, reqCode, intent,
            if (SDK_INT >= 31) { PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE } else PendingIntent.FLAG_CANCEL_CURRENT)
        return pendingIntent
    }


    /**
     * Maps a WidgetType ordinal to its provider. TYPE_PK and any unknown value fall back to the
     * large friend widget.
     */
    fun getProviderClass(widgetType: Int): Class<out AppWidgetProvider> {
        return when (widgetType) {
            WidgetType.TYPE_FRIEND.ordinal -> CyrirenAppLargeWidget::class.java
            WidgetType.TYPE_COMMERCIAL.ordinal -> CyrirenCommercialWidget::class.java
            WidgetType.TYPE_BATTLE.ordinal -> CyrirenBattleWidget::class.java
            else -> CyrirenAppLargeWidget::class.java
        }
    }

    /**
     * Unknown ordinals map to ONLINE_FRIEND, so a bad value reads as the friend widget instead of
     * failing.
     */
    fun toDartWidgetType(widgetType: Int): Int {
        return when (widgetType) {
            WidgetType.TYPE_FRIEND.ordinal -> DartAppWidgetType.ONLINE_FRIEND.ordinal
            WidgetType.TYPE_PK.ordinal -> DartAppWidgetType.PK.ordinal
            WidgetType.TYPE_COMMERCIAL.ordinal -> DartAppWidgetType.COMMERCIAL.ordinal
            WidgetType.TYPE_BATTLE.ordinal -> DartAppWidgetType.BATTLE.ordinal
            else -> DartAppWidgetType.ONLINE_FRIEND.ordinal
        }
    }

    /**
     * Addresses UserActionReceiver with the same action that bindRefreshEvent and
     * sendGameLaunchBroadcast use. The broadcasts differ only in their extras, and here that is
     * just the widget type ordinal.
     */
    fun createRefreshIntent(context: Context, widgetType: WidgetType): Intent {
        var intent = Intent(context, UserActionReceiver::class.java)
        intent.setAction("com.alletia.cyriren.refresh_data")
        intent.putExtra("widget_type_ordinal", widgetType.ordinal)
        return intent
    }


        /**
         * Counts as unavailable both a missing active network and one that is present but not
         * connected. The caller must hold ACCESS_NETWORK_STATE.
         */
        @RequiresPermission(ACCESS_NETWORK_STATE)
        fun isNetworkUnavailable(context: Context): Boolean {
            val connectMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectMgr.getActiveNetworkInfo()
            return activeNetworkInfo == null || !activeNetworkInfo.isConnected()
        }

        /**
         * True when any provider in widgetClasses has at least one placed widget. As a side
         * effect, it records their ids through hasInstalledWidget.
         */
        fun hasAnyWidget(context: Context): Boolean {
            return hasInstalledWidget(context, widgetClasses)
        }

        fun hasLargeWidget(context: Context): Boolean {
            return hasInstalledWidget(context, listOf(CyrirenAppLargeWidget::class.java))
        }

        /**
         * Queries every class instead of stopping at the first hit, so all placed ids get added to
         * appWidgetIds. An exception ends the loop and returns whatever was found before it.
         */
        fun hasInstalledWidget(context: Context, classes: List<Class<out AppWidgetProvider>>): Boolean {
            var hasInstall = false
            try {
                val awm = AppWidgetManager.getInstance(context)

                for (widget in classes) {
                    val installedWidgets = awm.getAppWidgetIds(
                        ComponentName(
                            context,
                            widget
                        )
                    )
                    if (installedWidgets.isNotEmpty()) {
                        addWidgetIds(installedWidgets)
                        hasInstall = true
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                AppLog.error(TAG, "", e)
            }

            return hasInstall
        }

        /**
         * Swaps the refresh icon between a spinner and a static icon. It chooses the large
         * widget's drawables or the white ones by the provider class registered for widgetId. A
         * widget with no provider info is left as it is.
         */
        private fun setRefreshAnimation(context: Context, rv: RemoteViews, loading: Boolean, widgetId: Int) {
            val wm = AppWidgetManager.getInstance(context)
            val provider = wm.getAppWidgetInfo(widgetId)?.provider

            AppLog.debug(TAG, "loading:$loading ${provider?.className}  ${CyrirenAppLargeWidget::class.java.name}")

            if (provider == null) {
                AppLog.warn(TAG, "get providerInfo for $widgetId is null, return")
                return
            }
            val isLargeWidget = CyrirenAppLargeWidget::class.java.name == provider.className
            val loadingImg = if (isLargeWidget) R.drawable.image_spin_progress else R.drawable.empty_image_spin_progress
            val refreshImg = if (isLargeWidget) R.drawable.ic_refresh else {
                R.drawable.ic_widget_refresh_white
            }
            if (loading) {
                rv.setImageViewResource(R.id.refresh_widget_img, loadingImg)
                if (isLargeWidget) {
                    rv.setImageViewResource(R.id.refresh_widget_img_empty, R.drawable.empty_image_spin_progress)
                }
            } else {
                // When loading stops, a freshly built container layout replaces the old children
                // of refresh_layout before the static icon is set.
                val largeWidgetRefreshLayout = RemoteViews(
                    context.packageName,
                    if (isLargeWidget) {
                        R.layout.widget_refresh_anim_layout
                    } else {
                        R.layout.widget_refresh_anim_layout_white
                    }
                )
                rv.removeAllViews(R.id.refresh_layout)
                rv.addView(R.id.refresh_layout, largeWidgetRefreshLayout)
                rv.setImageViewResource(R.id.refresh_widget_img, refreshImg)

                // Only the large widget has the separate empty-state refresh button, and it gets
                // the same treatment.
                if (isLargeWidget) {
                    val smallWidgetRefreshLayout = RemoteViews(
                        context.packageName,
                        R.layout.widget_empty_refresh_anim_layout
                    )
                    rv.removeAllViews(R.id.refresh_layout_empty)
                    rv.addView(R.id.refresh_layout_empty, smallWidgetRefreshLayout)
                    rv.setImageViewResource(R.id.refresh_widget_img_empty, R.drawable.ic_widget_refresh_white)
                }
            }
        }

        /**
         * Wires the refresh buttons to a manual refresh broadcast and toggles between the normal
         * and empty-friends layouts. One intent backs two broadcasts with request codes widgetId
         * and widgetId plus 100 (no friends) or 200, so the main and empty buttons hold separate
         * PendingIntents. For widgetId 7 with no friends, these are 7 and 107. With noAnim set,
         * the icons are left untouched.
         */
        fun bindRefreshEvent(
            context: Context,
            widgetId: Int,
            views: RemoteViews,
            widgetType: WidgetType,
            remoteNetworkError: Boolean,
            loading: Boolean,
            noAnim: Boolean,
            isEmptyFriends: Boolean,
        ) {
            AppLog.debug(TAG, "bindRefreshEvent loading:$loading empty friends:$isEmptyFriends")
            val intent = Intent(context, UserActionReceiver::class.java)
            intent.setAction("com.alletia.cyriren.refresh_data")
            intent.putExtra("from", "manual")
            // The caller's widgetType overwrites this extra further down, so the ordinal that gets
            // sent is always widgetType's.
            intent.putExtra("widget_type_ordinal", WidgetType.TYPE_FRIEND.ordinal)
            val refreshLayout: Int
            val refreshType: String
            // On a remote network error, the error layout becomes clickable as well. Otherwise
            // refreshLayout equals refresh_layout, and that click is simply set twice.
            if (remoteNetworkError) {
                refreshLayout = R.id.net_error_layout
                refreshType = "net_error"
            } else {
                refreshLayout = R.id.refresh_layout
                refreshType = "normal"
            }

            AppLog.debug(TAG, "bindRefreshEvent refreshType:$refreshType isEmptyFriends:$isEmptyFriends")
            if (isEmptyFriends) {
                views.setViewVisibility(R.id.online_layout, View.GONE)
                views.setViewVisibility(R.id.refresh_layout_empty, View.VISIBLE)
                views.setViewVisibility(R.id.refresh_layout, View.INVISIBLE)
            } else {
                views.setViewVisibility(R.id.online_layout, View.VISIBLE)
                views.setViewVisibility(R.id.refresh_layout, View.VISIBLE)
                views.setViewVisibility(R.id.refresh_layout_empty, View.GONE)
            }

            intent.putExtra("origin", refreshType)
            intent.putExtra("widget_type_ordinal", widgetType.ordinal)
            // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take these new extras,
            // and FLAG_IMMUTABLE stops the host from changing them.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val smallWidgetReqOffset = if (isEmptyFriends) 100 else 200
            val pendingIntent = PendingIntent.getBroadcast(context, widgetId, intent, flags)
            val pendingIntent2 = PendingIntent.getBroadcast(context, widgetId + smallWidgetReqOffset, intent, flags)
            if (!noAnim) {
                setRefreshAnimation(context, views, loading, widgetId)
            }
            views.setOnClickPendingIntent(refreshLayout, pendingIntent)
            views.setOnClickPendingIntent(R.id.refresh_layout, pendingIntent)
            views.setOnClickPendingIntent(R.id.refresh_layout_empty, pendingIntent2)
        }

        /**
         * The open intent goes on the sign-in area when is2nd is set, on the launch button for the
         * ACTIVITY scene, and on the whole content area otherwise. The loading layout is clickable
         * in every case. If the package has no launch intent, no click is bound.
         */
        fun bindOpenGameClick(context: Context, widgetId: Int, is2nd: Boolean, views: RemoteViews, openGameScene: OpenGameScene, reply: WidgetReply?) {
            var pendingIntent = getOpenGameIntent(context, widgetId, openGameScene, reply)
            if (pendingIntent != null) {
                if (is2nd) {
                    views.setOnClickPendingIntent(R.id.sign_in_game_click_area, pendingIntent)
                } else {
                    if (openGameScene == OpenGameScene.ACTIVITY) {
                        views.setOnClickPendingIntent(R.id.launch_game_layout, pendingIntent)
                    } else {
                        views.setOnClickPendingIntent(R.id.widget_content_layout, pendingIntent)
                    }
                }
                views.setOnClickPendingIntent(R.id.widget_loading_layout, pendingIntent)
            } else {
                AppLog.debug(TAG, "queryGameIntent is null for pkg:" + context.getPackageName())
            }
        }

        /**
         * Binds a plain launch of the app that carries recallJumpUrl as its data. viewId must be a
         * real resource id, because its entry name is looked up for the log first.
         */
        fun bindOnClick(context: Context, remoteViews: RemoteViews, viewId: Int, reqCode: Int, recallJumpUrl: Uri?) {
            val viewName = context.getResources().getResourceEntryName(viewId)

            AppLog.info(TAG, "bindOnOnClick for viewId:$viewName reqCode:$reqCode uri:$recallJumpUrl")
            var pendingIntent = getLaunchPendingIntent(context, reqCode, recallJumpUrl)
            if (pendingIntent != null) {
                remoteViews.setOnClickPendingIntent(viewId, pendingIntent)
            } else {
                AppLog.warn(TAG, "bindOnOnClick jumpPI is null for viewId:$viewName reqCode:$reqCode uri:$recallJumpUrl")
            }
        }

        /**
         * 绑定跳转 PendingIntent 到对应的布局 view
         * @param from 刷新路径
         */
        fun bindFriendList(context: Context, views: RemoteViews, widgetId: Int, widgetReply: WidgetReply, from: String) {
            // Feeds the friend list to LargeListWidgetService through the adapter intent's extras
            // and fills in the title, activity name and badge. The order matters: friends get
            // refresh flags, the list is serialized or paged, the adapter and click template are
            // set, and then notifyAppWidgetViewDataChanged makes the list reload. syncLogSwitch
            // runs on every exit, including the early return when there is no next page.
            try {
                val intent = Intent(context, LargeListWidgetService::class.java)
                intent.putExtra("widget_id", widgetId)

                val list = widgetReply.friends?.list
                val refreshButton = WidgetConfigMgr.optBool("friends_refresh_flag", true)
                // With friend_flag_only_huawei on (the default), refresh flags are generated only
                // on devices whose Build.BRAND equals "huawei", ignoring case.
                val brandMatched = if (WidgetConfigMgr.optBool("friend_flag_only_huawei", true)) {
                    "huawei".contentEquals(Build.BRAND, ignoreCase = true)
                } else true
                val genList = refreshButton && brandMatched
                val emptyList = list == null || list.isEmpty()
                if (emptyList) {
                    AppLog.warn(TAG, "horrible!!!! empty friends list")
                    // The empty-list report is sent at most once per calendar day, judged by the
                    // stored time of the last report.
                    if (!DateUtils.isToday(MmkvUtil.getLong("empty_friends_list"))) {
                        MmkvUtil.putLong("empty_friends_list", System.currentTimeMillis())
                        TDMReportUtil.reportEvent3(
                            "ei", mapOf(
                                "name" to "empty_friends",
                                "scence" to "AppHelperBindList"
                            )
                        )
                    }
                    views.setTextColor(R.id.list_empty_txt, context.getResources().getColor(R.color.friend_name_txt_color_black))
                    // 没有好友也可以点击
                    val jumpPI = getOpenGameIntent(context, widgetId + 133339, OpenGameScene.FRIEND_LIST, widgetReply)
                    views.setOnClickPendingIntent(R.id.list_empty_layout, jumpPI)
                } else {
                    if (genList) {
                        val random = Random()
                        if (list != null) {
                            // Each friend gets a new value in [0,999], so the serialized list
                            // changes between refreshes even when nothing else has changed.
                            for (friend in list) {
                                // [0,999]
                                friend.refreshFlag = random.nextInt(1000)
                            }
                        }
                    }
                }
                AppLog.debug(TAG, "emptyList:${list?.isEmpty()} $genList")

                // For 5 online friends and a last success at 14:03, the title reads "<title>: 5
                // (14:03 更新)". A missing count shows 0, and a missing time formats Date(0) in the
                // device's time zone.
                val title = context.getString(R.string.friend_list_title_cn) + ": %d"
                val titleTxt = String.format(title, widgetReply.friends?.onlineFriends ?: 0)

                // 标题添加时间显示
                val lastWorkUtc: Long = MmkvUtil.getLong("last_suc_work_utc", 0L)
                val simpleDateFormat = SimpleDateFormat("HH:mm")
                bindDebugRefreshTime(views)
                views.setTextViewText(R.id.online_friends_txt, titleTxt + " (" + simpleDateFormat.format(Date(lastWorkUtc)) + " 更新)")

                // 魔盒活动
                views.setTextViewText(R.id.open_game_tips, widgetReply.activity?.name ?: "")

                // The badge shows only for a positive activity count. It is hidden otherwise,
                // including when there is no activity.
                if (widgetReply.activity != null) {
                    if (widgetReply.activity!!.count > 0) {
                        views.setViewVisibility(R.id.new_activity_cnt, View.VISIBLE)
                        views.setTextViewText(R.id.new_activity_cnt, widgetReply.activity!!.count.toString())
                    } else {
                        views.setViewVisibility(R.id.new_activity_cnt, View.GONE)
                    }
                } else {
                    views.setViewVisibility(R.id.new_activity_cnt, View.GONE)
                }

                var json: String? = null
                // Paged hosts serialize only the current page through PageHelper. A null result
                // means there is no next page, and the views then get no new adapter.
                if (PageHelper.isVivoPageable(views)) {
                    json = PageHelper.refreshPage(context, views, list, from)
                    if (json == null) {
                        AppLog.info(TAG, "has no next page")
                        return
                    }
                } else {
                    json = Gson().toJson(list)
                }

                // The list JSON travels in the extras, which filterEquals ignores. Copying the
                // whole intent into its data Uri below makes a different list or widget id produce
                // a distinct adapter intent.
                intent.putExtra("appWidgetId", widgetId)
                intent.putExtra("friend_list_data", json)
                var uri = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)) // 所有的实现区分 intent 是否相同使用的 filterEquals，filterEquals 比较的是 intent 的 data
                intent.data = uri

                views.setRemoteAdapter(R.id.online_lv, intent)
                val reqCode = widgetId + 133339
                AppLog.info(TAG, "bind List for widgetId:$widgetId openReqCode: $reqCode friendsList:${list?.size}")

                var pendingIntent = getOpenGameIntent(context, reqCode, OpenGameScene.FRIEND_LIST, widgetReply)

                // A click on a row of online_lv launches through this template, using the
                // FRIEND_LIST scene link.
                views.setPendingIntentTemplate(R.id.online_lv, pendingIntent)

                val awm = AppWidgetManager.getInstance(context)
                awm.notifyAppWidgetViewDataChanged(widgetId, R.id.online_lv)
            } catch (e: Throwable) {
                AppLog.error(TAG, "", e)
            } finally {
                WidgetConfigMgr.syncLogSwitch()
            }
        }

        /**
         * Does nothing for a null activity. An unparsable color leaves the tips text color as it
         * was. With an image, the gift icon is shown and loading is handed to WidgetImageLoader;
         * without one, the icon is hidden but keeps its space.
         */
        fun bindActivityInfo(context: Context, remoteView: RemoteViews, activity: WidgetActivity?, widgetId: Int) {
            if (activity == null) {
                return
            }

            val nameColor = ColorParser.parseColor(activity.nameColor)
            AppLog.debug(TAG, "${activity.nameColor} nameColor:$nameColor img:${activity.img}")
            nameColor?.let {
                remoteView.setTextColor(R.id.open_game_tips, it)
            }
            if (!TextUtils.isEmpty(activity.img)) {
                remoteView.setViewVisibility(R.id.gift_icon, View.VISIBLE)
                WidgetImageLoader.loadBackground(context, activity.img, remoteView, 1, R.id.gift_icon, widgetId)
            } else {
                remoteView.setViewVisibility(R.id.gift_icon, View.INVISIBLE)
            }
        }

        /**
         * Shows the WidgetAlarmManager trigger time only when the user environment is 0 and
         * show_debug_info is on (default true). Otherwise the view is left as the layout or an
         * earlier call set it.
         */
        fun bindDebugRefreshTime(views: RemoteViews) {
            // 调试
            if (UserManager.getInstance().env == 0 && WidgetConfigMgr.optBool("show_debug_info", true)) {
                val lastTime = WidgetAlarmManager.getAlarmTriggerTime()
                val refreshTime = TimeFormatter.formatTime(lastTime)
                views.setViewVisibility(R.id.debug_refresh_time, View.VISIBLE)
                views.setTextViewText(R.id.debug_refresh_time, refreshTime)
            }
        }

        /**
         * 通知通过添加微件弹窗添加微件的结果
         * @param isAddSuccess 是否添加成功 true：成功 false：失败
         * @param from 标识来源
         */
        fun notifyAddResult(context: Context, isAddSuccess: Boolean, from: NotifyAddResultFrom) {
            AppLog.debug(TAG,
                "notifyAddWidgetResult isAddedSuccess:$isAddSuccess isUserConfirm:$userConfirm from:$from isPinningAppWidget:$isPinningAppWidget")
            // The listener hears first. Then the result is reported with the stored widgetType and
            // whether confirmation was needed. A toast appears only for a successful pin that was
            // in progress. isPinningAppWidget is cleared last, outside the try, so it resets even
            // when reporting throws.
            addStateListener?.onAddStateChanged(if (isAddSuccess) AddState.ADD_SUC else AddState.ADD_FAIL)
            try {
                val desc: MutableMap<String, String> = HashMap()
                desc["show_dialog"] = "${if (userConfirm) 1 else 0}"
                // from is sent as its ordinal. The code is 1 for success and 0 for failure.
                TDMReportUtil.reportEvent3(
                    "ei", mapOf(
                        "name" to "add_widget_result",
                        "code" to if (!isAddSuccess) "0" else "1",
                        "type" to "$widgetType",
                        "from" to "${from.ordinal}",
                        "desc" to desc.toString()
                    )
                )

                if (isPinningAppWidget && isAddSuccess) {
                    // 通过添加微件添加完成后通知
                    Toast.makeText(context, context.getString(R.string.widget_added), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                AppLog.error(TAG, "", e)
            }
            isPinningAppWidget = false
        }

        /**
         * Asks the launcher to pin a receiverClass widget, with a broadcast to
         * WidgetPinnedReceiver under PIN_REQUEST_CODE as the callback. Below API 26 it only shows
         * a toast. widgetType and isPinningAppWidget are set before a refused request calls
         * notifyAddResult, so that failure report carries the type and then clears the flag.
         */
        fun requestPinWidget(context: Context, receiverClass: Class<out AppWidgetProvider>, type: Int) {
            if (SDK_INT < Build.VERSION_CODES.O) {
                Toast.makeText(context, "Not support on this system", Toast.LENGTH_LONG).show()
                return
            }
            val flag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val callbackResp = PendingIntent.getBroadcast(context, PIN_REQUEST_CODE,
                Intent(context, WidgetPinnedReceiver::class.java), flag)
            val result = AppWidgetManager.getInstance(context).requestPinAppWidget(
                ComponentName.createRelative(context, receiverClass.getName()), null, callbackResp)
            // ADDING is sent only when the launcher accepted the request. The final outcome
            // arrives later through notifyAddResult.
            if (result) addStateListener?.onAddStateChanged(AddState.ADDING)
            isPinningAppWidget = true
            widgetType = type

            // Reported as extra: 1 when the launcher supports pin requests and 0 otherwise. This
            // sits next to code 1 or 0 for whether this request was accepted.
            val isRequestPinAppWidgetSupported = AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported()
            if (!result) {
                notifyAddResult(context, false, NotifyAddResultFrom.DEFAULT)
            }
            TDMReportUtil.reportEvent3(
                "ei", mapOf(
                    "name" to "add_widget_action",
                    "code" to "${if (result) 1 else 0}",
                    "extra" to "${if (!isRequestPinAppWidgetSupported) 0 else 1}",
                    "type" to "$type"
                )
            )
        }

        /**
         * Does nothing below API 26. PK and unknown Dart types pin the large friend widget, but
         * dartWidgetType is still passed on unchanged as the reported type.
         */
        fun installWidgetFromDartType(context: Context, dartWidgetType: Int) {
            if (SDK_INT >= Build.VERSION_CODES.O) {
                var klass: Class<out AppWidgetProvider>? = null
                if (dartWidgetType == DartAppWidgetType.ONLINE_FRIEND.ordinal) {
                    klass = CyrirenAppLargeWidget::class.java
                } else if (dartWidgetType == DartAppWidgetType.COMMERCIAL.ordinal) {
                    klass = CyrirenCommercialWidget::class.java
                } else if (dartWidgetType == DartAppWidgetType.BATTLE.ordinal) {
                    klass = CyrirenBattleWidget::class.java
                }
                if (klass == null) {
                    klass = CyrirenAppLargeWidget::class.java
                }
                AppLog.info(TAG, "installWidgetFromDartType dartAppWidgetType:$dartWidgetType")
                requestPinWidget(context, klass, dartWidgetType)
            }
        }

        /**
         * Returns a bitmask: 1 for the small widget, 2 for the large one, 4 for vs, 8 for
         * commercial, 16 for battle. Large plus battle gives 18. An exception returns the bits
         * found so far.
         */
        fun getInstalledWidgetTypes(context: Context): Int {
            // Unlike hasInstalledWidget, this does not add the found ids to appWidgetIds. It sends
            // a report after every loop that finishes without an exception.
            var installedWidgetTypes = 0

            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                for (clazz in widgetClasses) {
                    val infos =
                            appWidgetManager.getAppWidgetIds(ComponentName(context, clazz))
                    if (infos.isNotEmpty()) {
                        if (clazz == CyrirenAppLargeWidget::class.java) {
                            installedWidgetTypes = installedWidgetTypes or 2
                        } else if (clazz == CyrirenCommercialWidget::class.java) {
                            installedWidgetTypes = installedWidgetTypes or 8
                        } else if (clazz == CyrirenBattleWidget::class.java) {
                            installedWidgetTypes = installedWidgetTypes or 16
                        } else if (clazz == CyrirenAppSmallWidget::class.java) {
                            installedWidgetTypes = installedWidgetTypes or 1
                        } else if (clazz == CyrirenPopularVSWidget::class.java) {
                            installedWidgetTypes = installedWidgetTypes or 4
                        }
                    }
                }

                TDMReportUtil.reportEvent3(
                    "ei", mapOf(
                        "name" to "getInstalledWidgetTypes"
                    )
                )
            } catch (e: Throwable) {
                e.printStackTrace()
                AppLog.error(TAG, "", e)
            }

            return installedWidgetTypes
        }

        /**
         * 发广播给微件，主动请求数据
         * @param context Context
         */
        fun sendGameLaunchBroadcast(context: Context) {
            // Sends the refresh action with from=game_launch and no widget type extra, addressed
            // explicitly to UserActionReceiver.
            try {
                val intent = Intent(context, UserActionReceiver::class.java)
                intent.setAction("com.alletia.cyriren.refresh_data")
                intent.putExtra("from", "game_launch")
                context.sendBroadcast(intent)
            } catch (e: Throwable) {
                AppLog.error(TAG, "", e)
            }
        }


        private val TAG = AppWidgetHelper::class.java.simpleName

        /**
         * Fixed request code for the pin callback broadcast. With FLAG_UPDATE_CURRENT, every pin
         * request reuses and updates the same PendingIntent.
         */
        private val PIN_REQUEST_CODE = 10019
        /**
         * True from requestPinWidget until notifyAddResult runs. It can also be set from outside
         * through setPinningAppWidget.
         */
        private var isPinningAppWidget = false
        /**
         * A single listener, held by this object until it is replaced or set to null. It receives
         * ADDING from requestPinWidget and ADD_SUC or ADD_FAIL from notifyAddResult.
         */
        private var addStateListener: AddStateListener? = null
        private var userConfirm = false // 标识微件添加窗口是否需要用户确认
        /**
         * The type passed to the last requestPinWidget call, which notifyAddResult reports.
         */
        private var widgetType = 0
        private var addingTimeoutCheck = false
        private var hostDestroyed = false

        fun setAddStateListener(addStateListener: AddStateListener?) {
            AppWidgetHelper.addStateListener = addStateListener
        }

        fun setPinningAppWidget(pinningAppWidget: Boolean) {
            AppWidgetHelper.isPinningAppWidget = pinningAppWidget
        }

        fun setUserConfirm(userConfirm: Boolean) {
            AppWidgetHelper.userConfirm = userConfirm
        }

        /** Set while the host screen has been paused long enough during an add (the pin dialog covers it). */
        fun setAddingTimeoutCheck(addingTimeoutCheck: Boolean) {
            AppWidgetHelper.addingTimeoutCheck = addingTimeoutCheck
        }

        fun setHostDestroyed(hostDestroyed: Boolean) {
            AppWidgetHelper.hostDestroyed = hostDestroyed
        }

        interface AddStateListener {
            fun onAddStateChanged(state: AddState)
        }


        enum class AddState {
            ADDING, ADD_SUC, ADD_FAIL
        }

        /**
         * notifyAddResult reports these by ordinal, so the order of the constants is part of the
         * reported values.
         */
        enum class NotifyAddResultFrom {
            DEFAULT, BROADCAST_RECEIVER, TIMER_CHECK
        }

        /**
         * getOpenGameIntent picks the link source by scene, and getSceneName turns the scene into
         * the query value.
         */
        enum class OpenGameScene {
            FRIEND_LIST, RECALL, ACTIVITY, UNIVERSAL
        }
}
