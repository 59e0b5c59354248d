/*
 * Wraps the TDataMaster event-reporting SDK for the Flutter plugin. The constructor loads the
 * SDK's native library, initializes the SDK singleton with the application context and sets its
 * log level. The two methods then forward calls to that singleton, and both check the initialized
 * flag first and do nothing else when it is false.
 */
package com.alletia.cyriren.tdm_plugin

import android.content.Context
import android.util.Log
import com.getkeepsafe.relinker.ReLinker
import com.tdatamaster.tdm.TDataMaster
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class TdmDelegate(context: Context, isDebug: Boolean) {
    private val appId = 15208
    private val TAG = "TDMDelegate"
    private var initialized = false

    init {
        //加载so库
        try {
            System.loadLibrary("TDataMaster")
        } catch (e: Throwable) {
            // This runs only if the system loader threw, and ReLinker retries the load. An
            // exception from ReLinker is not caught here, so it escapes the constructor to
            // TdmPlugin's catch.
            ReLinker.loadLibrary(context, "TDataMaster")
            Log.e(TAG, "loadLibrary error", e)
        }
        try {
            //初始化SDK
            TDataMaster.getInstance().initialize(context.applicationContext)
            //设置日志级别，0为DEBUG，2为ERROR
            TDataMaster.getInstance().setLogLevel(
                if (isDebug) {
                    0
                } else {
                    2
                }
            )
            //是否启用设备信息采集，false：不采集设备信息；true：采集设备信息
            TDataMaster.getInstance().enableDeviceInfo(true)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        initialized = true
    }

    fun reportEvent2(call: MethodCall, result: MethodChannel.Result) {
        // When this returns early, the reply is false.
        if (!initialized) {
            Log.w(TAG, "reportEvent tdm not init!!!!")
            result.success(false)
            return
        }
        val event = call.argument<String>("eventId")
        @Suppress("UNCHECKED_CAST")
        val payload = call.argument<Map<String, String>?>("payload")
        // The event id and payload are passed on as received, so either one is null when the Dart
        // side omits it.
        TDataMaster.getInstance().reportEvent(appId, event, payload)
        result.success(true)
    }

    fun setLogLevel2(debug: Boolean) {
        if (!initialized) {
            Log.w(TAG, "setLogLevel called but tdm not init!!!!")
            return
        }
        TDataMaster.getInstance().setLogLevel(
            if (debug) {
                0
            } else {
                2
            }
        )
    }
}
