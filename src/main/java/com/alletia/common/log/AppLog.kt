/*
 * Gives callers a second set of static log names that forward straight to Logger2, so lines logged
 * here share Logger2's buffer, file and level threshold with every other caller. Each method is a
 * one-line delegation, and several names map to the same level.
 */
package com.alletia.common.log

import android.content.Context

/** The other family's name for the app's log; it writes through [Logger2]. */
object AppLog {
    /**
     * Passes on only four arguments, so Logger2's cacheDays and maxSize take their defaults of 0.
     */
    @JvmStatic
    fun init(context: Context, debug: Boolean, dir: String, name: String) = Logger2.init(context, debug, dir, name)

    /**
     * Sets the one threshold that Logger2 holds for all callers; lines below it still reach logcat
     * but not the file.
     */
    @JvmStatic fun setLevel(level: Level) = Logger2.setLevel(level)

    /**
     * JvmOverloads gives Java a two-argument form in which th is null.
     */
    @JvmStatic @JvmOverloads fun verbose(tag: String?, msg: String?, th: Throwable? = null) = Logger2.verbose(tag, msg, th)
    @JvmStatic @JvmOverloads fun debug(tag: String?, msg: String?, th: Throwable? = null) = Logger2.debug(tag, msg, th)
    /**
     * d and log are both debug here.
     */
    @JvmStatic @JvmOverloads fun d(tag: String?, msg: String?, th: Throwable? = null) = Logger2.debug(tag, msg, th)
    @JvmStatic @JvmOverloads fun log(tag: String?, msg: String?, th: Throwable? = null) = Logger2.debug(tag, msg, th)
    @JvmStatic @JvmOverloads fun info(tag: String?, msg: String?, th: Throwable? = null) = Logger2.info(tag, msg, th)
    @JvmStatic @JvmOverloads fun i(tag: String?, msg: String?, th: Throwable? = null) = Logger2.info(tag, msg, th)
    /**
     * notice maps to info rather than to a level of its own.
     */
    @JvmStatic @JvmOverloads fun notice(tag: String?, msg: String?, th: Throwable? = null) = Logger2.info(tag, msg, th)
    @JvmStatic @JvmOverloads fun warn(tag: String?, msg: String?, th: Throwable? = null) = Logger2.warn(tag, msg, th)
    @JvmStatic @JvmOverloads fun w(tag: String?, msg: String?, th: Throwable? = null) = Logger2.warn(tag, msg, th)
    @JvmStatic @JvmOverloads fun warning(tag: String?, msg: String?, th: Throwable? = null) = Logger2.warn(tag, msg, th)
    @JvmStatic @JvmOverloads fun error(tag: String?, msg: String?, th: Throwable? = null) = Logger2.error(tag, msg, th)
    @JvmStatic @JvmOverloads fun e(tag: String?, msg: String?, th: Throwable? = null) = Logger2.error(tag, msg, th)
    /**
     * exception and logThrowable both log at error, and a non-null th adds its stack trace to the
     * message.
     */
    @JvmStatic @JvmOverloads fun exception(tag: String?, msg: String?, th: Throwable? = null) = Logger2.error(tag, msg, th)
    @JvmStatic @JvmOverloads fun logThrowable(tag: String?, msg: String?, th: Throwable? = null) = Logger2.error(tag, msg, th)
}
