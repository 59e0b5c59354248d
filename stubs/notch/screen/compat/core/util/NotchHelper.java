// Stand-in for the screen-compat library's notch helper, read from the window's display cutout.
package notch.screen.compat.core.util;

import android.app.Activity;

import app.base.core.ui.display.NotchUtil;

public final class NotchHelper {
    public static final NotchHelper instance = new NotchHelper();

    public int getNotchSize(Activity activity) {
        return NotchUtil.getNotchHeight(activity);
    }
}
