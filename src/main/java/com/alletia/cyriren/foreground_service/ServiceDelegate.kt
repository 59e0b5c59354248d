/*
 * Starts and stops ForegroundService from any Context with an explicit intent. It uses
 * startForegroundService on Android 8.0 and later and plain startService before that.
 */
package com.alletia.cyriren.foreground_service

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

object ServiceDelegate {
    private const val TAG = "ServiceDelegate"

    @JvmStatic
    fun startService(context: Context) {
        Log.i(TAG, "startService")
        try {
            // On Android 8.0+ this is a foreground start; ForegroundService promotes itself in its own onCreate.
            // Exceptions here are printed and dropped.
            val intent = Intent(context, ForegroundService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun stopService(context: Context) {
        Log.i(TAG, "stopService")
        try {
            // Stopping a service that is not running just returns false, and any caught exception
            // is only printed, so calling this twice has no further effect.
            context.stopService(Intent(context, ForegroundService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
