/*
 * Wraps android.util.Log in a singleton. The one-argument methods add a fixed default tag and pass
 * the call to the two-argument ones. Those skip the call for an empty tag or a null message, build
 * the text, and hand it to a private dispatcher that picks the Android priority from the level.
 */
package com.tencent.codev_icreate.utils

import android.text.TextUtils
import android.util.Log

object Logger {

    /**
     * The constructor value is not kept as a property, so it plays no part in ordering or
     * filtering; only which constant is passed matters.
     */
    enum class LogLevel(level: Int) {
        VERBOSE(0), DEBUG(1), INFO(2), WARNING(3), ERROR(4), FATAL(5)
    }

    private const val TAG = "CODEV-ICreate"

    /**
     * True means skip the call.
     */
    private fun checkLogger(tag: String, message: Any?): Boolean {
        return (TextUtils.isEmpty(tag) || message == null)
    }

    private fun log(logLevel: LogLevel, tag: String, msg: String) {
        // INFO writes to more than one Android log priority, so one call
        // can appear twice. FATAL falls into else and writes nothing.
        when (logLevel) {
            LogLevel.DEBUG -> {
                Log.d(tag, msg)
            }
            LogLevel.ERROR -> {
                Log.e(tag, msg)
            }
            LogLevel.INFO -> {
                Log.i(tag, msg)
                Log.d(tag, msg)
            }
            LogLevel.VERBOSE -> {
                Log.v(tag, msg)
            }
            LogLevel.WARNING -> {
                Log.w(tag, msg)
            }
            else -> { }
        }
    }

    fun d(message: Any) {
        d(TAG, message)
    }

    /**
     * The one-argument e, v and w take only String, while d and i accept Any, as every
     * two-argument variant does.
     */
    fun e(message: String) {
        e(TAG, message)
    }

    fun i(message: Any) {
        i(TAG, message)
    }

    fun v(message: String) {
        v(TAG, message)
    }

    fun w(message: String) {
        w(TAG, message)
    }

    fun d(tag: String, message: Any) {
        if (checkLogger(tag, message)) {
            return
        }
        // d and e put a fixed prefix before the message text; i, v and w log the text alone.
        log(LogLevel.DEBUG, tag, "1.1.15:$message")
    }

    fun e(tag: String, message: Any) {
        if (checkLogger(tag, message)) {
            return
        }
        log(LogLevel.ERROR, tag, "1.1.15:$message")
    }

    fun i(tag: String, message: Any) {
        if (checkLogger(tag, message)) {
            return
        }
        log(LogLevel.INFO, tag, "$message")
    }

    fun v(tag: String, message: Any) {
        if (checkLogger(tag, message)) {
            return
        }
        log(LogLevel.VERBOSE, tag, "$message")
    }

    fun w(tag: String, message: Any) {
        if (checkLogger(tag, message)) {
            return
        }
        log(LogLevel.WARNING, tag, "$message")
    }
}
