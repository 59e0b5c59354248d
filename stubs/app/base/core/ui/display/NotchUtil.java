// Stand-in for the display library's notch helper: the notch is read from the window's display
// cutout.
package app.base.core.ui.display;

import android.app.Activity;
import android.view.DisplayCutout;
import android.view.WindowInsets;

public final class NotchUtil {
    private NotchUtil() {
    }

    /** The cutout's safe insets (left, top, right, bottom), all 0 when there is none. */
    public static int[] getSafeInsets(Activity activity) {
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout == null) {
            return new int[4];
        }
        return new int[] {cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()};
    }

    /** The notch's height in pixels: the largest cutout inset, 0 without a notch. */
    public static int getNotchHeight(Activity activity) {
        int height = 0;
        for (int inset : getSafeInsets(activity)) {
            height = Math.max(height, inset);
        }
        return height;
    }
}
