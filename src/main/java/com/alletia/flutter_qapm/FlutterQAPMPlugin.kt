/*
 * Connects the Flutter "flutter_qapm" method channel to Android device and app checks. On attach
 * it stores the application context, opens the channel with itself as handler, and installs a
 * slow-function handler and a route listener. onMethodCall routes each method name to a helper and
 * replies once per call. Route lifecycle changes go back to Dart as "qapm_lifecycle" calls posted
 * to the main thread. On detach the channel handler, the route listener and the slow-function
 * handler are cleared, so later native events no longer reach this instance.
 */
package com.alletia.flutter_qapm

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alletia.flutter_qapm.network.NetworkUtils
import com.alletia.flutter_qapm.device.emulator.EmulatorDetector
import com.alletia.flutter_qapm.misc.MiscUtils
import com.alletia.flutter_qapm.root.RootChecker
import com.alletia.flutter_qapm.slow_function.FlutterMessageHandler
import com.alletia.flutter_qapm.slow_function.SlowFunctionMonitor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterQAPMPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * Bound to the main looper because Flutter channel calls must run on the platform thread.
     * Route callbacks post through it.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_qapm")
        channel.setMethodCallHandler(this)

        // 注册慢函数监视器（仅 Android 5.0 及以上）
        registerSlowFunctionMonitor()

        // 注册路由监听器
        registerRouteListener()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android ${android.os.Build.VERSION.RELEASE}")
            }
            "isJailBroken" -> {
                // The isInitialized guard answers false instead of throwing when the context was
                // never set.
                result.success(if (this::context.isInitialized) RootChecker.isDeviceRooted(context) else false)
            }
            "isRealDevice" -> {
                result.success(!EmulatorDetector.isEmulator())
            }
            "isVpnActive" -> {
                result.success(NetworkUtils.isVpnActive())
            }
            "syncEngineMonitor" -> {
                // Each call consumes one queued engine entry (see
                // EngineLaunchTracker.collectLaunchInfo).
                result.success(EngineLaunchTracker.collectLaunchInfo())
            }
            "syncTimeStamp" -> {
                (call.arguments as? Map<*, *>)?.let {
                    val ts = it["timestamp"]
                    Log.d(TAG, "syncTimeStamp-timestamp:$ts")
                }
                // Only logs the timestamp. A missing or non-map argument still gets the null
                // reply.
                result.success(null)
            }
            "startSlowFunctionMonitor" -> {
                (call.arguments as? Map<*, *>)?.let {
                    Log.d(TAG, "start slow function monitor")
                    it["interval"]
                    it["threshold"]
                }
                result.success(null)
            }
            "stopSlowFunctionMonitor" -> {
                Log.d(TAG, "stop slow function monitor")
                result.success(null)
            }
            "getBuildId" -> {
                // 使用随机 UUID 作为 buildId
                result.success(java.util.UUID.randomUUID().toString())
            }
            "isAppForeground" -> {
                result.success(MiscUtils.AppForegroundHelper.isAppOnForeground(context))
            }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Clearing the shared holder stops LifecycleStateObserver from calling into this plugin's
        // channel after detach.
        RouteListenerHolder.setListener(null)
        SlowFunctionMonitor.setSendMessageToFlutterHandler(null)
    }

    private fun registerSlowFunctionMonitor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 注册一个空实现的处理器
            SlowFunctionMonitor.setSendMessageToFlutterHandler(object : FlutterMessageHandler {})
        }
    }

    private fun registerRouteListener() {
        RouteListenerHolder.setListener(object : RouteStateListener {
            override fun onRouteStateChanged(state: String, route: String) {
                val params = HashMap<String, String>()
                params["state"] = state
                params["route"] = route
                // Dart receives a Map<String, String>, for example {state: onResume, route:
                // /home}.
                handler.post { channel.invokeMethod("qapm_lifecycle", params) }
            }
        })
    }

    companion object {
        private var TAG: String = "FlutterQAPMPlugin"
    }
 }
