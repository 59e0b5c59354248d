/*
 * Forwards debug, info, warn and error calls, each under a long and a one-letter name, to Logger2.
 * It has no init or level setter, so its lines reach a file only after Logger2.init or AppLog.init
 * has run.
 */
package com.alletia.common.log

/** Short-named log used by the widgets; it writes through [Logger2]. */
object Logger {
    /**
     * With th omitted, only msg is logged.
     */
    @JvmStatic @JvmOverloads fun debug(tag: String?, msg: String?, th: Throwable? = null) = Logger2.debug(tag, msg, th)
    @JvmStatic @JvmOverloads fun d(tag: String?, msg: String?, th: Throwable? = null) = Logger2.debug(tag, msg, th)
    @JvmStatic @JvmOverloads fun info(tag: String?, msg: String?, th: Throwable? = null) = Logger2.info(tag, msg, th)
    @JvmStatic @JvmOverloads fun i(tag: String?, msg: String?, th: Throwable? = null) = Logger2.info(tag, msg, th)
    @JvmStatic @JvmOverloads fun warn(tag: String?, msg: String?, th: Throwable? = null) = Logger2.warn(tag, msg, th)
    @JvmStatic @JvmOverloads fun w(tag: String?, msg: String?, th: Throwable? = null) = Logger2.warn(tag, msg, th)
    @JvmStatic @JvmOverloads fun error(tag: String?, msg: String?, th: Throwable? = null) = Logger2.error(tag, msg, th)
    @JvmStatic @JvmOverloads fun e(tag: String?, msg: String?, th: Throwable? = null) = Logger2.error(tag, msg, th)
}
