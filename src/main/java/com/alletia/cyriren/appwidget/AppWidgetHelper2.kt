/*
 * Binds the app widget's RemoteViews to friend data and to launch actions. bindFriendList fills
 * the header, activity badge and friend list, serialising the friends for a list service; large
 * widgets on allowed devices are paged through PageHelper. buildLaunchIntent builds every
 * PendingIntent that opens the app. The binders attach those intents to views but only notify
 * list-data changes, so callers still apply the RemoteViews themselves.
 */
package com.alletia.cyriren.appwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.format.DateUtils
import android.view.View
import android.widget.RemoteViews
import app.cyriren.util.MMKVUtil
import app.cyriren.util.UserManager
import com.google.gson.Gson
import com.alletia.common.log.Logger2
import com.alletia.cyriren.appwidget.friend.LargeListWidgetService
import com.alletia.cyriren.appwidget.friend.SmallListWidgetService
import com.alletia.cyriren.appwidget.friend.WidgetFriend
import com.alletia.cyriren.appwidget.friend.WidgetReply
import com.alletia.cyriren.utils.report.TDMReportUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object AppWidgetHelper2 {

/**
 * @param widgetId        widget id
 * @param widgetReply      widget reply
 * @param isSmall         is small widget
 */
fun bindFriendList(context: Context, views: RemoteViews, widgetId: Int, widgetReply: WidgetReply, isSmall: Boolean, from: String) {
    try {
        val serviceIntent = Intent(context, if (isSmall) SmallListWidgetService::class.java else LargeListWidgetService::class.java)
        serviceIntent.putExtra("widget_id", widgetId)

        val friendsList:List<WidgetFriend>? = widgetReply.friends?.list
        val emptyList = (friendsList == null || friendsList.isEmpty())
        if (emptyList) {
            //empty friends list
            Logger2.error("AppWidgetHelper","horrible!!!! empty friends list")
            val lastEmptyFriends = MMKVUtil.getLong("empty_friends_list")
            // The empty-list event is reported at most once per calendar day, because the stored
            // time is refreshed only when it is not today; a stored 0 counts as not today, so the
            // first empty bind reports.
            if (!DateUtils.isToday(lastEmptyFriends)) {
                MMKVUtil.putLong("empty_friends_list", System.currentTimeMillis())
                TDMReportUtil.reportEvent3("ei",mapOf("name" to "empty_friends","scence" to "AppHelperBindList"))
            }
            if (isSmall) {
                views.setTextColor(R.id.list_empty_txt,context.resources.getColor(R.color.white))
            }else{
                views.setTextColor(R.id.list_empty_txt,context.resources.getColor(R.color.friend_name_txt_color_black))
            }
            // For widgetId 5 this gives 3005 on a small widget and 4005 on a large one, while the
            // row template below uses 1005 or 1116.
            val emptyReqCode = if (isSmall) widgetId + 3000 else widgetId + 4000
            val emptyClickIntent = buildLaunchIntent(context, emptyReqCode,widgetReply.config?.defaultJump, isSmall,false)
            views.setOnClickPendingIntent(R.id.list_empty_layout, emptyClickIntent)

        }
        Logger2.debug("AppWidgetHelper", "emptyList:${emptyList}")

        // set friends and new activities
        var str = context.getString(R.string.friend_list_title_cn) + ": %d"
        val onlineCount = widgetReply.friends?.onlineFriends ?: 0
        // The title resource is joined with ": %d", so 4 online friends give the title followed by
        // ": 4".
        var onlineRes = String.format(str, onlineCount)
        // When env is 0, the time read from last_suc_work_utc is appended as HH:mm in the device
        // zone; if nothing is stored, 0 is formatted.
        if (UserManager.getInstance().env == 0) {
            val updateTime = MMKVUtil.getLong("last_suc_work_utc",0)
            onlineRes += " ${SimpleDateFormat("HH:mm").format(Date(updateTime))}"
        }
        views.setTextViewText(R.id.online_friends_txt, onlineRes)

        if(!UserManager.getInstance().isSupported()){
            views.setTextViewText(R.id.open_game_tips, widgetReply.activity?.name ?:"")
        }

        // The badge shows only a positive count; a missing activity, or a count of zero or less,
        // hides it.
        if (widgetReply.activity?.count != null) {
            if (widgetReply.activity!!.count > 0) {
                views.setViewVisibility(R.id.new_activity_cnt, View.VISIBLE)
                views.setTextViewText(R.id.new_activity_cnt, widgetReply.activity!!.count.toString())
            } else {
                views.setViewVisibility(R.id.new_activity_cnt, View.GONE)
            }
        } else {
            views.setViewVisibility(R.id.new_activity_cnt, View.GONE)
        }

        // START_VIVO_PAGE
        val data: String? = if (!isSmall && PageHelper.isVivoPageable(views)) {
            PageHelper.refreshPage(context,views,friendsList,from)
        } else {
            Gson().toJson(friendsList)
        }
        // Gson writes a null list as the text null, so only PageHelper.refreshPage can yield null
        // here. Returning then leaves the adapter, the row template and the data-changed notice
        // unbound.
        if(data == null){
            Logger2.info("AppWidgetHelper", "has no next page")
            return
        }
        // END_VIVO_PAGE

        // ListViewService binding
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        serviceIntent.putExtra("friend_list_data", data)
        // Intent.filterEquals ignores extras, so using the intent's own URI as its data keeps the
        // adapter intent distinct for each widget id and payload. small_widget is added
        // afterwards, so it is not part of that URI.
        serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))
        serviceIntent.putExtra("small_widget", isSmall)
        views.setRemoteAdapter(R.id.online_lv, serviceIntent)

        // pendIntent binding
        val reqCode = if (isSmall) widgetId + 1000 else widgetId + 1111
        Logger2.debug("AppWidgetHelper", "bind List for widgetId:${widgetId} openReqCode: $reqCode friendsList:${friendsList?.size}")
        val clickIntent = buildLaunchIntent(context, reqCode,widgetReply.config?.defaultJump,isSmall,false)
        views.setPendingIntentTemplate(R.id.online_lv, clickIntent)

        // notify list data changed
        val manager = AppWidgetManager.getInstance(context)
        // Asks the host to have the list service reload, so the new friend_list_data takes effect.
        manager.notifyAppWidgetViewDataChanged(widgetId, R.id.online_lv)
    } catch (e: Throwable) {
        Logger2.exception("AppWidgetHelper", "", e)
    }
}


/**
 * The intent goes to the first match among: sign_in_game_click_area when isSignIn,
 * launch_game_layout when fromActivity, otherwise widget_content_layout. The loading layout gets
 * the same intent in every case, and a null intent only logs.
 */
fun bindGameIntent(context:Context,reqCode:Int,isSignIn:Boolean,views: RemoteViews,path: String?="",typeFlag: Boolean = false,fromActivity: Boolean = false) {
    val clickIntent = buildLaunchIntent(context, reqCode,path, typeFlag,fromActivity)
    if (clickIntent != null) {
        if(isSignIn){
            views.setOnClickPendingIntent(R.id.sign_in_game_click_area, clickIntent)
        } else if(fromActivity) {
            views.setOnClickPendingIntent(R.id.launch_game_layout, clickIntent)
        } else {
            views.setOnClickPendingIntent(R.id.widget_content_layout, clickIntent)
        }
        views.setOnClickPendingIntent(R.id.widget_loading_layout, clickIntent)
        Logger2.debug("AppWidgetHelper","bind intent with ${if(fromActivity) "activity:" else "default:"} $path")
    } else {
        Logger2.debug("AppWidgetHelper","queryGameIntent is null for pkg:${context.packageName}")
    }
}

/**
 * Tapping the hint opens OnePixelActivity with title as its url extra; FLAG_CANCEL_CURRENT
 * replaces any earlier intent with the same reqCode.
 */
fun bindPermissionHint(context: Context,reqCode: Int,views: RemoteViews,title: String?) {
    try {
        val intent = Intent(context, OnePixelActivity::class.java)
        intent.putExtra("url", title)
        views.setOnClickPendingIntent(R.id.widget_permission_hint, PendingIntent.getActivity(context, reqCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT))
    } catch (e: Throwable) {
        e.printStackTrace()
        Logger2.exception("AppWidgetHelper", "", e)
    }
}

/**
 * Works on elapsed milliseconds. Over 3 days is capped at 3 days; over 1 day gives whole days, so
 * 50 hours gives 2. Over 1 hour up to 24 hours gives whole hours, so 90 minutes gives 1 and
 * exactly 24 hours gives 24. Anything else gives minutes, with 0 raised to 1, so exactly 1 hour
 * gives 60.
 */
fun formatOnlineStatus(context: Context, lastSeen: Long): String {
    var timeStr: String
    val currDate = Calendar.getInstance()
    val diff = currDate.time.time - lastSeen
    if (diff > 3 * 86400000) {
        timeStr = context.getString(R.string.staus_online_d)
        timeStr = String.format(timeStr, 3)
    } else if (diff > 86400000 && diff <= 3 * 86400000) {
        timeStr = context.getString(R.string.staus_online_d)
        timeStr = String.format(timeStr, diff / 86400000)
    } else if (diff in 3600001L..86400000L) {
        timeStr = context.getString(R.string.staus_online_h, diff / 3600000)
        timeStr = String.format(timeStr)
    } else {
        val min = diff / 60000
        timeStr = context.getString(R.string.staus_online_m, if (min == 0L) 1L else min)
        timeStr = String.format(timeStr)
    }
    return timeStr
}

/**
 * Returns null when the package has no launcher intent. A non-empty path gets type (2 with
 * typeFlag, else 1) and scence (activity or other), with an ampersand added only if missing: ?a=1
 * becomes ?a=1&type=1&scence=other. If parsing throws, the intent keeps no data.
 */
fun buildLaunchIntent(context: Context, requestCode: Int, path: String?, typeFlag: Boolean = false, fromActivity: Boolean = false): PendingIntent? {
    val pkgName = context.packageName
    val launchIntent = context.packageManager.getLaunchIntentForPackage(pkgName)
    if (launchIntent != null) {
        val scencce = if(fromActivity) "activity" else "other"
        val type = if(typeFlag) 2 else 1
        var url = path
        try{
            if(!url.isNullOrEmpty()){
                val connectStr = if (url.endsWith("&")) "" else "&"
                url += "${connectStr}type=${type}&scence=${scencce}"
            }
        }catch (e:Throwable){
            e.printStackTrace()
        }
        try {
            launchIntent.data = Uri.parse(url)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
        // A mutability flag is required from API 31; mutable, so that a list row's fill-in intent
        // can add its extras when this is the list's template. FLAG_CANCEL_CURRENT drops any
        // earlier intent with the same request code, so the new data is used.
        return PendingIntent.getActivity(context, requestCode, launchIntent, if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_CANCEL_CURRENT else PendingIntent.FLAG_CANCEL_CURRENT)
    }
    return null
}

/**
 * Stores url under big_bg_path and returns it, or an empty string if the write throws.
 */
fun cacheBigBgPath(url: String): String {
    return try {
        MMKVUtil.putString("big_bg_path", url)
        url
    } catch (e: Throwable) {
        e.printStackTrace()
        Logger2.exception("AppWidgetHelper", "", e)
        ""
    }
}
}
