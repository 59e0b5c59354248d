/*
 * Gives the small friend widget its views: only the small layout, with nothing bound and the
 * refresh flag and widget ids ignored.
 */
package com.alletia.cyriren.appwidget

import android.content.Context
import android.widget.RemoteViews
import com.alletia.cyriren.appwidget.friend.BaseFriendAppWidget

class CyrirenAppSmallWidget : BaseFriendAppWidget() {
    override fun getWidgetName(): String {
        return "small"
    }
    override fun buildRemoteViews(context: Context, isRefreshAction: Boolean, appWidgetIds: IntArray): RemoteViews {
        val views = RemoteViews(
            context.packageName, LayoutRes.widget_layout_friend_small)
        return views
    }
}
