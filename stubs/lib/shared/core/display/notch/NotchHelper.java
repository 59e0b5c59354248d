// Stand-in for the shared display library's notch helper, read from the window's display cutout.
package lib.shared.core.display.notch;

import android.app.Activity;

import app.base.core.ui.display.NotchUtil;

public final class NotchHelper {
    private NotchHelper() {
    }

    /** How far the notch reaches into the screen, in pixels; 0 without one. */
    public static int getNotchWidth(Activity activity) {
        return NotchUtil.getNotchHeight(activity);
    }
}
