package com.alletia.cyriren.foreground_service

import android.content.Context
import android.os.Build
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** ForegroundServicePlugin */
class ForegroundServicePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private val logTag = "ForegroundServicePlugin"

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "foreground_service")
        channel.setMethodCallHandler(this)
        // The application context outlives any activity, so the service can be started or stopped
        // after the UI is gone.
        context = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.i(logTag, "onMethodCall:${call.method}")
        // These names must match those sent over the "foreground_service" channel. Any other
        // method gets notImplemented.
        when (call.method) {
            "getPlatformVersion" -> {
                // Replies with the release string, e.g. "Android 13".
                result.success("Android ${android.os.Build.VERSION.RELEASE}")
            }
            "startService" -> {
                // Both service branches forward to ServiceDelegate, which catches and prints its
                // own exceptions.
                ServiceDelegate.startService(context)
                result.success(null)
            }
            "stopService" -> {
                ServiceDelegate.stopService(context)
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }
}
