/*
 * Static logging facade in which every method forwards to one shared LogWithCache named "api",
 * passing the Log priority, the tag, and a format with its arguments. setLogDelegator changes
 * where that shared instance sends its output.
 */
package com.tencent.grobot.api.common;

import android.util.Log;

import com.tencent.grobot.sdkfix.impl.LogWithCache;

/**
 * 日志
 */
public class ApiLog {

    private static final LogWithCache logCache = new LogWithCache("api");

    /**
     * 设置日志输出代理（用于第三方自定义日志输出）
     */
    public static void setLogDelegator(LogWithCache.LogDelegator delegator) {
        logCache.setLogDelegator(delegator);
    }

    /**
     * 输出日志（参数模板参考{@link Log#println(int, String, String)} }）
     */
    public static void log(int priority, String tag, String format, Object... args) {
        // The cast passes the varargs array on as the argument list itself, not as one nested
        // element.
        logCache.printLog(priority, true, null, tag, format, (Object[]) args);
    }

    public static void v(String tag, String format, Object... args) {
        logCache.printLog(Log.VERBOSE, true, null, tag, format, (Object[]) args);
    }

    public static void d(String tag, String format, Object... args) {
        logCache.printLog(Log.DEBUG, true, null, tag, format, (Object[]) args);
    }

    public static void i(String tag, String format, Object... args) {
        logCache.printLog(Log.INFO, true, null, tag, format, (Object[]) args);
    }

    public static void w(String tag, String format, Object... args) {
        logCache.printLog(Log.WARN, true, null, tag, format, (Object[]) args);
    }

    public static void e(String tag, String format, Object... args) {
        logCache.printLog(Log.ERROR, true, null, tag, format, (Object[]) args);
    }

    public static void e(String tag, String msg, Throwable tr) {
        // The message is passed as the argument of a fixed "%s" format, so any percent signs in it
        // print literally instead of being read as format specifiers.
        logCache.printLog(Log.ERROR, true, tr, tag, "%s", msg);
    }
}
