/*
 * Sends log messages at five levels either to android.util.Log or to a delegate installed by init.
 * Before init, each level method writes through Log. After init, the same call goes only to the
 * delegate's printLog with the matching Level.
 */
package com.tencent.filament.zplanservice.util.log

import android.util.Log
import androidx.annotation.Keep
import io.github.landerlyoung.jenny.NativeProxy

@Keep
@NativeProxy(allFields = true, allMethods = true)
object FLog {
    /**
     * Null until init is called, and while it is null every level falls back to android.util.Log.
     */
    private var logDelegate: ILogDelegate? = null

    @JvmOverloads
    fun d(
        tag: String,
        msg: String,
        throwable: Throwable? = null
    ) {
        // Each message reaches exactly one sink. The safe call below does nothing while no
        // delegate is set.
        if (logDelegate == null) {
            Log.d(tag, msg, throwable)
        }
        logDelegate?.printLog(ILogDelegate.Level.DEBUG, tag, msg, throwable)
    }

    @JvmOverloads
    fun i(
        tag: String,
        msg: String,
        throwable: Throwable? = null
    ) {
        if (logDelegate == null) {
            Log.i(tag, msg, throwable)
        }
        logDelegate?.printLog(ILogDelegate.Level.INFO, tag, msg, throwable)
    }

    @JvmOverloads
    fun w(
        tag: String,
        msg: String,
        throwable: Throwable? = null
    ) {
        if (logDelegate == null) {
            Log.w(tag, msg, throwable)
        }
        logDelegate?.printLog(ILogDelegate.Level.WARN, tag, msg, throwable)
    }

    @JvmOverloads
    fun e(
        tag: String,
        msg: String,
        throwable: Throwable? = null
    ) {
        if (logDelegate == null) {
            Log.e(tag, msg, throwable)
        }
        logDelegate?.printLog(ILogDelegate.Level.ERROR, tag, msg, throwable)
    }

    @JvmOverloads
    fun v(
        tag: String,
        msg: String,
        throwable: Throwable? = null
    ) {
        if (logDelegate == null) {
            Log.v(tag, msg, throwable)
        }
        logDelegate?.printLog(ILogDelegate.Level.VERBOSE, tag, msg, throwable)
    }

    /**
     * This replaces any earlier delegate. Nothing resets it to null, so Log is not used again
     * after the first init.
     */
    fun init(delegate: ILogDelegate) {
        this.logDelegate = delegate
    }
}
