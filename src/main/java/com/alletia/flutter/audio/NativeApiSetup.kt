/*
 * Binds a Bridge.Handler2 to the channel named by NativeVideoFeedChannel.CHANNEL. Setting up both
 * on one messenger leaves only the handler installed last. Each call's arguments are wrapped in a
 * Call2 and dispatched by method name, and the answer is a Boolean, a map or null.
 */
package com.alletia.flutter.audio

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Wires a Bridge.Handler2 to Dart on the same channel and methods as NativeVideoFeedChannel.
 */
object NativeApiSetup {
    fun setUp(binaryMessenger: BinaryMessenger, api: Bridge.Handler2?) {
        val channel = MethodChannel(binaryMessenger, NativeVideoFeedChannel.CHANNEL)
        if (api == null) {
            channel.setMethodCallHandler(null)
            return
        }
        channel.setMethodCallHandler { call, result ->
            try {
                // Null arguments give a Call2 with a null map. Arguments that are not a map throw
                // ClassCastException inside the try, so Dart receives an error.
                val arg = Bridge.Call2.fromMap(call.arguments as Map<*, *>?)
                when (call.method) {
                    "isTablet" -> result.success(api.getDeviceInfo().isPad)
                    "sendBroadcast" -> result.success(api.sendBroadcast(arg).let { null })
                    "handleRequest" -> result.success(api.handleCall(arg)?.getArguments())
                    "closeActivity" -> result.success(api.closeActivity().let { null })
                    "dispose" -> result.success(api.dispose().let { null })
                    else -> result.notImplemented()
                }
            } catch (e: RuntimeException) {
                result.error(e.javaClass.simpleName, e.message, null)
            }
        }
    }
}
