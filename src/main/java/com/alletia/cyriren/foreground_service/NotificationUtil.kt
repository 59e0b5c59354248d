/*
 * Builds the service's ongoing notification and uses it to move a Service into the foreground. On
 * Android 8.0 and later, a channel with default importance is registered first and the
 * notification is tied to it. Older versions get a notification without a channel. Any failure,
 * including a resource lookup, is logged and swallowed, so the caller never sees an exception.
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

object NotificationUtil {

    @JvmStatic
    fun startChannelForeground(service: Service, channel: String, channelName: String, id: Int) {
        try {
            val notificationManager =
                service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The same string is used as the channel id and as the notification's channel, so the
            // notification lands in the channel registered just above.
            val notification: Notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(
                    NotificationChannel(
                        channel, channelName, NotificationManager.IMPORTANCE_DEFAULT
                    )
                )
                buildNotification(service, channel)
            } else {
                buildNotification(service, null)
            }
            // The id must be nonzero for startForeground; ForegroundService passes 273.
            service.startForeground(id, notification)
        } catch (e: Throwable) {
            Log.e("NotificationUtil", "Could not start the service in the foreground", e)
        }
    }

    private fun buildNotification(context: Context, channelId: String?): Notification {
        val builder = Notification.Builder(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setChannelId exists only from API 26, which is why the version is checked again
            // here.
            builder.setChannelId(channelId)
        }
        builder.setDefaults(Notification.DEFAULT_ALL)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_club))
            .setSmallIcon(R.drawable.ic_noti_club)
            .setContentTitle(context.resources.getString(R.string.foreground_service_noti_title))
            .setContentText(context.resources.getString(R.string.foreground_service_noti_desc))
        return builder.build()
    }

}
