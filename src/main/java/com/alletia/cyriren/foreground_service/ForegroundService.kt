/*
 * Runs a started, unbindable Android service whose job is to stay in the foreground with a
 * notification. onCreate promotes it through NotificationUtil, and onDestroy takes the
 * notification down.
 */
package com.alletia.cyriren.foreground_service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

class ForegroundService : Service() {
    private val logTag = "ForegroundService"
    private val notificationId = 273

    override fun onCreate() {
        Log.i(logTag, "onCreate")
        super.onCreate()
        try {
            val channel: String = getApplicationContext().resources.getString(R.string.channel_id)
            val channelName: String = getApplicationContext().resources.getString(R.string.channel_name)
            NotificationUtil.startChannelForeground(this, channel, channelName, notificationId)
        } catch (e: Throwable) {
            Log.e(logTag, "onCreate", e)
        }
    }

    override fun onDestroy() {
        Log.i(logTag, "onDestroy")
        try {
            // Passing true also removes the notification that onCreate posted.
            stopForeground(true)
        } catch (e: Throwable) {
            Log.e(logTag, "onDestroy", e)
        }

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(logTag, "onStartCommand")
        super.onStartCommand(intent, flags, startId)
        // The service is not sticky: if the system kills the process, it is not recreated until
        // something starts it again.
        return Service.START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }


}
