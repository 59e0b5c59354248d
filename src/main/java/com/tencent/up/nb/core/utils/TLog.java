package com.tencent.up.nb.core.utils;

import android.util.Log;

import com.tencent.grobot_hippy.mtt.hippy.adapter.HippyLogAdapter;

/**
 * The NB core's log. Lines go to the log interface that the host set on GlobalUtil, and to logcat
 * while none is set. The Hippy engine logs through sHippyLogAdapter.
 */
public class TLog {
    public static HippyLogAdapter sHippyLogAdapter = TLog::log;

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    private static void log(int priority, String tag, String msg) {
        LogInterface logInterface = GlobalUtil.getInstance().getLogInterface();
        if (logInterface != null) {
            logInterface.log(priority, tag, msg);
        } else {
            Log.println(priority, tag, msg);
        }
    }
}
