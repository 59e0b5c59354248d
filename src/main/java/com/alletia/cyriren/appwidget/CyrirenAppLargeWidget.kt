/*
 * Builds the views of the large friend widget: the avatar is loaded into the bg view with the list
 * corner radius, every widget id in the batch gets the activity from the stored reply bound, and a
 * blurred drawable is set as the list background.
 */
package com.alletia.cyriren.appwidget

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import android.widget.RemoteViews
import com.alletia.avif.WidgetImageLoader
import com.alletia.cyriren.appwidget.friend.BaseFriendAppWidget

class CyrirenAppLargeWidget : BaseFriendAppWidget() {
    override fun getWidgetName(): String {
        return "large"
    }

    override fun buildRemoteViews(
        context: Context, isRefreshAction: Boolean, appWidgetIds: IntArray): RemoteViews {
        val views = RemoteViews(context.packageName, LayoutRes.widget_layout_friend_large)
        val avatarUrl = AppWidgetHelper.getAvatarUrl()
        val radius: Int = context.resources.getDimensionPixelSize(DimenRes.list_corner_radius)
        WidgetImageLoader.loadIntoWidget(context, avatarUrl, views, radius, IdRes.bg, appWidgetIds)
        val reply = getWidgetReply()
        // getWidgetReply may return null; the activity is then passed on as null for each id.
        appWidgetIds.forEach { AppWidgetHelper.bindActivityInfo(context, views, reply?.activity, it) }
        setupListBlurView(views, context)
        return views
    }

    private fun setupListBlurView(views: RemoteViews, context: Context) {
        val bitmap =
            BitmapFactory.decodeResource(context.resources, DrawableRes2.ic_list_bg_blur)
        // decodeResource yields null when the drawable cannot be decoded; the list background is
        // then left unset and only logged.
        if (bitmap != null) {
            views.setImageViewBitmap(IdRes.list_bg, bitmap)
        } else {
            Log.d("BaseAppWidget", "setupNormalListBlurView bitmap is null")
        }
    }
}
