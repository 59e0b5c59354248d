package com.alletia.mars.xlog;

/**
 * The xlog facade's direct log: a line straight to logcat, outside the buffered app log.
 */
public final class Log {
    private Log() {
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
