/*
 * Base RemoteViewsService for the friend list widgets. It logs lifecycle calls and passes each
 * view-factory request to the subclass's createFactory.
 */
package com.alletia.cyriren.appwidget.friend

import android.content.Context
import android.content.Intent
import android.widget.RemoteViewsService
import com.alletia.common.log.Logger2

abstract class BaseListWidgetService : RemoteViewsService() {
    override fun onCreate() {
        super.onCreate()
        Logger2.info("ListWidgetService", "onCreate")
    }

    abstract fun createFactory(context: Context, intent: Intent): RemoteViewsFactory

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        Logger2.info("ListWidgetService", "onGetViewFactory")
        // The application context is passed rather than the service, so a factory does not hold
        // the service itself.
        return createFactory(applicationContext, intent)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger2.info("ListWidgetService", "onStartCommand")
        return super.onStartCommand(intent, flags, startId)
    }
}
