// Stand-in for the MNA network SDK's device helpers: the Android id, a key made from it, the
// app's version name and the hardware with the Android release.
package com.tencent.mna.base.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

public final class DeviceUtils {

    public static String getDeviceId(Context context, int config) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static long getDeviceKey(String deviceId) {
        return deviceId.hashCode() & 0xffffffffL;
    }

    public static String getGameVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getHardwareOs() {
        return Build.HARDWARE + "_" + Build.VERSION.RELEASE;
    }
}
