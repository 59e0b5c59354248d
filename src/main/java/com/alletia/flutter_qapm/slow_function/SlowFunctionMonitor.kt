/*
 * Declares JNI entry points for slow-function monitoring; its only Kotlin bodies write debug logs.
 */
package com.alletia.flutter_qapm.slow_function

import android.util.Log

object SlowFunctionMonitor {
    private external fun nativeInit()

    external fun getUiThreadId()

    private external fun setFlutterUIThread(threadId: Long)

    private external fun slowStackDescription(): Array<String>?

    fun setSendMessageToFlutterHandler(flutterMessageHandler: FlutterMessageHandler?) {
        Log.d("FlutterQAPMPlugin", "setSendMessageToFlutterHandler")
    }

    private external fun sendSignal()

    /**
     * Runs once, when the object is first accessed.
     */
    init {
        Log.d("FlutterQAPMPlugin", "slow function native init")
    }
}
