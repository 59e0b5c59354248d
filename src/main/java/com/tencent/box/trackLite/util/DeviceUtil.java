/*
 * Screen height and width in pixels, read from the context's display metrics.
 */
package com.tencent.box.trackLite.util;

import android.content.Context;

public class DeviceUtil {

    public static int getWindowHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getWindowWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
