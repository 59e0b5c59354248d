/*
 * Supplies FriendRemoteViewsFactory, built on the application context, as the list factory for
 * this service.
 */
package com.alletia.cyriren.appwidget.friend

import android.content.Context
import android.content.Intent

class SmallListWidgetService : BaseListWidgetService() {
    override fun createFactory(context: Context, intent: Intent): RemoteViewsFactory {
        return FriendRemoteViewsFactory(applicationContext, intent)
    }

}
