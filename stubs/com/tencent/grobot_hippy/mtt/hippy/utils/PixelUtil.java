// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// converts between pixels and density-independent pixels.
package com.tencent.grobot_hippy.mtt.hippy.utils;

import android.content.res.Resources;

public class PixelUtil {
    public static float px2dp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }
}
