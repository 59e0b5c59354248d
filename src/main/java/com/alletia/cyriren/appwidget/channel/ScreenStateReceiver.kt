package com.alletia.cyriren.appwidget.channel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alletia.common.log.AppLog

/**
 * Follows the screen turning on and off, so the widget's real-time connection runs only while the
 * screen is on; registered by RealConnectionMgr.registerListener.
 */
class ScreenStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        try {
            val screenOn = intent?.action == Intent.ACTION_SCREEN_ON
            AppLog.debug("ScreenStateReceiver", "screen on:$screenOn")
            RealConnectionMgr.setScreenOn(screenOn)
            RealConnectionMgr.startWebSocket(context)
        } catch (e: Throwable) {
            AppLog.error("ScreenStateReceiver", "", e)
        }
    }
}
