// Stand-in for the Douyin open SDK's log: to logcat.
package com.bytedance.sdk.open.aweme.utils;

import android.util.Log;

public final class LogUtils {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
