/*
 * Reads the host app's PackageInfo from the package manager and derives the version name and code
 * from it. Each getter does its own lookup.
 */
package com.tencent.grobot.sdkfix.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The host app's version; "" and 0 when it cannot be read.
 */
public class AppUtil {
    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static long getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        if (info == null) {
            return 0;
        }
        // From Android P the long code is read, which also carries the major part. Earlier
        // releases only offer the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is logged, and null is returned for the getters to map.
            PatchLog.e("AppUtil", "no package info", e);
            return null;
        }
    }
}
