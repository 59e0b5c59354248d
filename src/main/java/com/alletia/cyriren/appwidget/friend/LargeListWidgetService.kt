/*
 * Supplies FriendListRemoteViewsFactory, built on the application context, as the list factory for
 * this service.
 */
package com.alletia.cyriren.appwidget.friend

import android.content.Context
import android.content.Intent

class LargeListWidgetService : BaseListWidgetService() {
    override fun createFactory(context: Context, intent: Intent): RemoteViewsFactory {
        return FriendListRemoteViewsFactory(applicationContext, intent)
    }

}
