/*
 * Every level method funnels into write, which prints to logcat and, once a file is set and the
 * line's level is at or above the threshold, appends a timestamped line to a shared StringBuilder.
 * flush drains that buffer to the file in a single append. With sync on, write calls flush after
 * each line.
 */
package com.alletia.common.log

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's log: every line goes to logcat, and once [init] has given it a folder, also to
 * "<dir>/<name>_<yyyyMMdd>.xlog". Lines are buffered until [flush], or written at once when sync
 * writing is on ([setEnabled]). The one-letter names are the short forms its callers use.
 */
object Logger2 {
    /**
     * Holds formatted lines not yet on disk; it is also the monitor that init, write and flush
     * lock on.
     */
    private val buffer = StringBuilder()
    private var logFile: File? = null
    /**
     * Compared by enum order, so VERBOSE < DEBUG < INFO < WARN < ERROR < FATAL.
     */
    private var level = Level.INFO
    private var sync = false

    @JvmStatic
    @JvmOverloads
    fun init(context: Context, debug: Boolean, dir: String, name: String, cacheDays: Int = 0, maxSize: Long = 0L) {
        // The day is fixed when init runs, so later lines keep going to that day's file until init
        // is called again.
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        synchronized(buffer) {
            // The result of mkdirs is ignored, so a folder that can't be made shows up only as a
            // failed append in flush.
            logFile = File(dir, "${name}_$day.xlog").also { it.parentFile?.mkdirs() }
            // Overrides any earlier setLevel: debug gives VERBOSE, otherwise INFO.
            level = if (debug) Level.VERBOSE else Level.INFO
        }
    }

    /** The file that lines are written to, or null before [init]. */
    @JvmStatic
    fun getLogFile(): File? = logFile

    @JvmStatic
    fun setLevel(level: Level) {
        this.level = level
    }

    /** With sync on, each line reaches the file as it is logged. */
    @JvmStatic
    fun setEnabled(sync: Boolean) {
        this.sync = sync
        // Turning sync on first writes out whatever was buffered before.
        if (sync) flush(true)
    }

    @JvmStatic
    fun flush(sync: Boolean) {
        // Before init there is no file, and the buffer is left as it is.
        val file = logFile ?: return
        synchronized(buffer) {
            // An empty buffer returns without touching the file.
            if (buffer.isEmpty()) return
            // A failed append is only reported to logcat, and the buffer is still cleared below,
            // so those lines are lost.
            runCatching { file.appendText(buffer.toString()) }.onFailure { Log.w("Logger2", "flush failed", it) }
            buffer.setLength(0)
        }
    }

    @JvmStatic
    fun write(level: Level, tag: String?, msg: String?, th: Throwable? = null) {
        // A null msg becomes an empty string; with a throwable the stack trace follows on a new
        // line.
        val text = if (th == null) msg ?: "" else "${msg ?: ""}\n${Log.getStackTraceString(th)}"
        // Logcat gets every line, whatever the level and whether or not init has run.
        Log.println(level.priority, tag ?: "", text)
        // With the threshold at INFO, DEBUG is below it and returns here, while WARN goes on to
        // the buffer.
        if (logFile == null || level < this.level) return
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        // Builds "<time> <first letter of level>/<tag>: <text>", so an error tagged Net gives
        // "<time> E/Net: msg", and a null tag is written as the text "null".
        synchronized(buffer) { buffer.append(time).append(' ').append(level.name[0]).append('/').append(tag).append(": ").append(text).append('\n') }
        if (sync) flush(true)
    }

    @JvmStatic @JvmOverloads fun verbose(tag: String?, msg: String?, th: Throwable? = null) = write(Level.VERBOSE, tag, msg, th)
    @JvmStatic @JvmOverloads fun debug(tag: String?, msg: String?, th: Throwable? = null) = write(Level.DEBUG, tag, msg, th)
    @JvmStatic @JvmOverloads fun info(tag: String?, msg: String?, th: Throwable? = null) = write(Level.INFO, tag, msg, th)
    @JvmStatic @JvmOverloads fun warn(tag: String?, msg: String?, th: Throwable? = null) = write(Level.WARN, tag, msg, th)
    @JvmStatic @JvmOverloads fun error(tag: String?, msg: String?, th: Throwable? = null) = write(Level.ERROR, tag, msg, th)

    /**
     * Each alias below only forwards to one of the five level methods.
     */
    @JvmStatic @JvmOverloads fun v(tag: String?, msg: String?, th: Throwable? = null) = verbose(tag, msg, th)
    @JvmStatic @JvmOverloads fun j(tag: String?, msg: String?, th: Throwable? = null) = verbose(tag, msg, th)
    @JvmStatic @JvmOverloads fun d(tag: String?, msg: String?, th: Throwable? = null) = debug(tag, msg, th)
    @JvmStatic @JvmOverloads fun b(tag: String?, msg: String?, th: Throwable? = null) = debug(tag, msg, th)
    @JvmStatic @JvmOverloads fun log(tag: String?, msg: String?, th: Throwable? = null) = debug(tag, msg, th)
    @JvmStatic @JvmOverloads fun i(tag: String?, msg: String?, th: Throwable? = null) = info(tag, msg, th)
    @JvmStatic @JvmOverloads fun g(tag: String?, msg: String?, th: Throwable? = null) = info(tag, msg, th)
    @JvmStatic @JvmOverloads fun important(tag: String?, msg: String?, th: Throwable? = null) = info(tag, msg, th)
    @JvmStatic @JvmOverloads fun w(tag: String?, msg: String?, th: Throwable? = null) = warn(tag, msg, th)
    @JvmStatic @JvmOverloads fun c(tag: String?, msg: String?, th: Throwable? = null) = warn(tag, msg, th)
    @JvmStatic @JvmOverloads fun e(tag: String?, msg: String?, th: Throwable? = null) = error(tag, msg, th)
    @JvmStatic @JvmOverloads fun k(tag: String?, msg: String?, th: Throwable? = null) = error(tag, msg, th)
    @JvmStatic @JvmOverloads fun exception(tag: String?, msg: String?, th: Throwable? = null) = error(tag, msg, th)
    @JvmStatic @JvmOverloads fun errorWithCause(tag: String?, msg: String?, th: Throwable? = null) = error(tag, msg, th)

    /** Logs a throwable on its own. */
    @JvmStatic fun h(th: Throwable?) = error("Logger2", th?.message, th)
}
