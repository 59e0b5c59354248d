/*
 * A Flutter plugin that exposes TdmDelegate on the "com.alletia.cyriren/tdm_plugin" channel, a
 * name the Dart side must match exactly. On attach it decides whether to log at debug level,
 * builds the delegate and registers itself as the handler. "reportEvent" is answered by the
 * delegate. Anything thrown during attach is printed.
 */
package com.alletia.cyriren.tdm_plugin

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.annotation.Keep
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

@Keep
class TdmPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    private lateinit var delegate: TdmDelegate
    private lateinit var context: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        try {
            context = flutterPluginBinding.applicationContext
            val isRelease = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0)
            // A debuggable build always gets debug logging. For example, with FLAG_DEBUGGABLE set,
            // the masked flags are nonzero, isRelease is false and isDebug is true. A release
            // build gets debug logging only when a file named verbose exists in the app's external
            // log directory.
            val isDebug = if (isRelease) {
                File(context.getExternalFilesDir("log"), "verbose").exists()
            } else {
                true
            }
            delegate = TdmDelegate(context, isDebug)
            channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.alletia.cyriren/tdm_plugin")
            channel.setMethodCallHandler(this)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Attach may have thrown before channel was assigned, and reading an unassigned lateinit
        // would throw.
        if (::channel.isInitialized) {
            channel.setMethodCallHandler(null)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "reportEvent" -> {
                delegate.reportEvent2(call, result)
            }
            "setLogDebug" -> {
                val argument = call.argument<Boolean>("debug");
                // A missing debug argument gets an invalid_argument error. Otherwise the reply is
                // true, even when the delegate skipped the change because it was not initialized.
                if (argument != null) {
                    delegate.setLogLevel2(argument)
                    result.success(true)
                } else {
                    result.error("invalid_argument", "debug argument is required", null)
                }
            }
            else -> {
                result.notImplemented()
            }
        }
    }
}
