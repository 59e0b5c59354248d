/*
 * Puts a Service into the foreground with a notification and later takes it back out. On Android O
 * and later, a channel is registered under the id from resources, and the notification is tagged
 * with that same id so it can be posted. Any Throwable during start or stop is only logged.
 */
package com.alletia.cyriren.foreground_service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log

object NotificationHelper {

    @JvmStatic
    @Suppress("DEPRECATION")
    fun startForegroundNotification(service: Service, channelName: String, notiTitle: String, notiContent: String,notificationId:Int) {
        try {
            val id = service.resources.getString(R.string.channel_id);
            val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist only from API 26, and the channel must be registered
            // before startForeground posts under its id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel=NotificationChannel(id, channelName, NotificationManager.IMPORTANCE_DEFAULT)
                notificationManager.createNotificationChannel(channel)
            }
            service.startForeground(notificationId, buildNotification(service, id, notiTitle, notiContent))
        } catch (e: Throwable) {
            Log.e("NotificationUtil", "e")
        }
    }

    @JvmStatic
    @Suppress("DEPRECATION")
    private fun buildNotification(context: Context, channelId: String,title:String,content:String): Notification {
        // This single-argument constructor is deprecated from API 26, so the channel id is set
        // separately below.
        val builder = Notification.Builder(context)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId)
        }

        // DEFAULT_ALL applies the default sound, vibration and lights.
        builder.setDefaults(Notification.DEFAULT_ALL)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.notification_icon))
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(content)
        return builder.build()
    }

    @JvmStatic
    fun stopForegroundNotification(service: Service) {
        try {
            // Passing true also removes the notification shown by startForeground.
            service.stopForeground(true)
        } catch (e: Throwable) {
            Log.e("NotificationUtil", "onDestroy",e)
        }
    }
}
