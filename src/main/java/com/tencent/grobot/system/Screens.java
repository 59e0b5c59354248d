/*
 * Finds the host activity's display cutout through the root window insets of its decor view. From
 * that cutout it reports whether a notch exists and its safe insets in dp. Each call looks the
 * cutout up again.
 */
package com.tencent.grobot.system;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.tencent.grobot.api.system.AppContexts;

/**
 * The host screen's notch (display cutout).
 */
public class Screens {
    public static boolean isNotch() {
        return cutout() != null;
    }

    /**
     * The space the notch takes at each edge (left, top, right, bottom), in dp; zeros without one.
     */
    public static int[] notchSizeCompat() {
        DisplayCutout cutout = cutout();
        if (cutout == null) {
            // A new int[4] is all zeros, so callers always get four values.
            return new int[4];
        }
        float density = AppContexts.hostActivity().getResources().getDisplayMetrics().density;
        // Pixels are divided by density and truncated; for example, a 96 px top inset at density
        // 2.75 gives 34 dp.
        return new int[]{(int) (cutout.getSafeInsetLeft() / density), (int) (cutout.getSafeInsetTop() / density),
                (int) (cutout.getSafeInsetRight() / density), (int) (cutout.getSafeInsetBottom() / density)};
    }

    private static DisplayCutout cutout() {
        Context context = AppContexts.hostActivity();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !(context instanceof Activity)) {
            return null;
        }
        WindowInsets insets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
        // The insets are null until the decor view is attached, so no notch is reported before
        // then.
        return insets == null ? null : insets.getDisplayCutout();
    }
}
