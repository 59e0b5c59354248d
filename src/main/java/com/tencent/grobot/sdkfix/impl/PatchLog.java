/*
 * A static logging facade: each level method passes its priority, an optional throwable, tag,
 * format and arguments to one shared LogWithCache created with the name "PatchLog", always with
 * isDebugVersion set to true. setLogDelegator redirects where that cache sends its output.
 */
package com.tencent.grobot.sdkfix.impl;

import android.util.Log;

public class PatchLog {
    /**
     * The single LogWithCache behind every method here, so a delegator set once affects all
     * callers.
     */
    private final static LogWithCache logCache = new LogWithCache("PatchLog");

    public static void d(final String tag, final String format, final Object... args) {
        printLog(Log.DEBUG, true, null, tag, format, args);
    }

    public static void e(final String tag, final String format, final Object... args) {
        printLog(Log.ERROR, true, null, tag, format, args);
    }

    public static void i(final String tag, final String format, final Object... args) {
        printLog(Log.INFO, true, null, tag, format, args);
    }

    public static void printErrStackTrace(final String tag, final Throwable tr, final String format, final Object... args) {
        printLog(Log.ERROR, true, tr, tag, format, args);
    }


    /**
     * The common path for every level method, which forwards everything unchanged.
     */
    public static void printLog(final int priority, final boolean isDebugVersion, final Throwable tr, final String tag, final String format, final Object... args) {
        logCache.printLog(priority, isDebugVersion, tr, tag, format, args);
    }

    public static void setLogDelegator(LogWithCache.LogDelegator logDelegator) {
        logCache.setLogDelegator(logDelegator);
    }

    public static void v(final String tag, final String format, final Object... args) {
        printLog(Log.VERBOSE, true, null, tag, format, args);
    }

    public static void w(final String tag, final String format, final Object... args) {
        printLog(Log.WARN, true, null, tag, format, args);
    }

    /**
     * For a call with a String message and a Throwable, Java picks this overload over the varargs
     * e(tag, format, args), because fixed-arity methods are matched first. The message goes in as
     * a "%s" argument, so a percent sign in it is not read as a format directive.
     */
    public static void e(final String tag, final String msg, final Throwable tr) {
        printLog(Log.ERROR, true, tr, tag, "%s", msg);
    }

    public static void w(final String tag, final String msg, final Throwable tr) {
        printLog(Log.WARN, true, tr, tag, "%s", msg);
    }
}
