/*
 * Binds an AudioApi to a Flutter MethodChannel so that Dart calls reach it. setUp clears the
 * channel's handler for a null api. Otherwise it installs a handler that builds an AudioRequest
 * from the call, picks the api method by the call's name, and answers with a one-entry map or
 * null.
 */
package com.alletia.flutter.audio

import api.AudioApi
import api.AudioRequest
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Wires an AudioApi to Dart on the channel "dev.flutter.pigeon.AudioApi". A request is the map
 * {"path": ...}; answers are {"success": ...}, {"path": ...} and {"duration": ...}.
 */
object AudioApiSetup {
    const val CHANNEL = "dev.flutter.pigeon.AudioApi"

    fun setUp(binaryMessenger: BinaryMessenger, api: AudioApi?) {
        val channel = MethodChannel(binaryMessenger, CHANNEL)
        // With a null api the handler is removed, and later calls on this channel find no native
        // handler.
        if (api == null) {
            channel.setMethodCallHandler(null)
            return
        }
        channel.setMethodCallHandler { call, result ->
            try {
                // The request is built for every method, including those that ignore it. A call
                // without "path" leaves path null.
                val request = AudioRequest().apply { path = call.argument<String>("path") }
                when (call.method) {
                    "startRecord" -> result.success(mapOf("success" to api.startRecord(request).success))
                    "stopRecord" -> result.success(mapOf("path" to api.stopRecord().path))
                    "playAudio" -> result.success(mapOf("duration" to api.playAudio(request).duration))
                    "pauseAudio" -> result.success(api.pauseAudio().let { null })
                    "release" -> result.success(api.release().let { null })
                    else -> result.notImplemented()
                }
            } catch (e: RuntimeException) {
                // Only a RuntimeException is caught. It reaches Dart as an error whose code is the
                // exception's simple class name, e.g. "IllegalStateException", with e.message as
                // its message.
                result.error(e.javaClass.simpleName, e.message, null)
            }
        }
    }
}
