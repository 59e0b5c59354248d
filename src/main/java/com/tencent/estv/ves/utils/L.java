/*
 * Wraps android.util.Log so every level, errors included, is written only while the static DEBUG
 * flag is true. DEBUG starts false and is set in ESTPluginTool.readLocalSwitch, so messages logged
 * before that call are dropped.
 */
package com.tencent.estv.ves.utils;

import android.util.Log;

public class L {

    public static boolean DEBUG;


    public static void v(String tag, String msg) {
        if (DEBUG) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if (DEBUG) {
            Log.e(tag, msg, throwable);
        }
    }


}
