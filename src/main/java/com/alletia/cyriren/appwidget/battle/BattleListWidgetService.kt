/*
 * Hands the widget host a list adapter built from the application context and the host-supplied
 * intent.
 */
package com.alletia.cyriren.appwidget.battle

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * 对局记录 - 列表
 */
class BattleListWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory {
        val context = applicationContext
        return BattleListRemoteViewsFactory(context, intent)
    }
}
