package com.alletia.cyriren.foreground_service

import android.content.Context
import android.content.Intent
import android.util.Log

object ServiceDelegate {
    private const val TAG = "ServiceDelegate"

    @JvmStatic
    fun startService(context: Context) {
        Log.i(TAG, "startService")
        try {
            // This is a plain start; ForegroundService promotes itself in its own onCreate.
            // Exceptions here are printed and dropped.
            context.startService(Intent(context, ForegroundService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun stopService(context: Context) {
        Log.i(TAG, "stopService")
        try {
            // Stopping a service that is not running has no effect.
            context.stopService(Intent(context, ForegroundService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
