/*
 * Writes SDK debug and error messages to logcat under one tag.
 */
package com.melvatia.sdk;

import android.util.Log;

public class SdkLogger {

    private static final String TAG = "MNASdk";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
