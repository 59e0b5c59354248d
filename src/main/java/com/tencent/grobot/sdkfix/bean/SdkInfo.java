/*
 * Collects what a patch fetch reports about the app, the device and the SDK. The constructor fills
 * the app version name, process bitness, version code and package name from the Context. Other
 * fields start empty and are set by callers. FetchExt then flattens its fields into a
 * caller-supplied string map under fixed keys, adding one combined device name.
 */
package com.tencent.grobot.sdkfix.bean;

import android.content.Context;
import android.os.Build;

import com.tencent.grobot.sdkfix.impl.AppUtil;

import java.util.Map;

public class SdkInfo {

    public final String sdkId;
    public String sdkVersion;
    public String appVersion;
    /**
     * Starts true, but the constructor always overwrites it.
     */
    public boolean is64bit = true;
    public boolean isDebugEnv;

    public FetchExt fetchExt = new FetchExt();


    public SdkInfo(Context ctx, String sdkId) {
        this.sdkId = sdkId;
        appVersion = AppUtil.getVersionName(ctx);
        // From API 23 the platform reports process bitness directly; older devices fall back to
        // the os.arch property, and a null property counts as 32-bit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            is64bit = android.os.Process.is64Bit();
        } else {
            String arch = System.getProperty("os.arch");
            is64bit = arch != null && (arch.contains("64") || arch.equals("aarch64"));
        }
        // The version code is stored as text so it fits the string map built by toMap.
        fetchExt.appVersionCode = String.valueOf(AppUtil.getVersionCode(ctx));
        fetchExt.appPkgName = ctx.getPackageName();
    }

    public static class FetchExt {
        public static final String KEY_MSDK_GAME_ID = "msdk_game_id";
        public static final String KEY_GAME_ID = "game_id";
        public static final String KEY_SDK_VERSION = "sdk_version";
        public static final String KEY_OS_VERSION = "os_version";
        public static final String KEY_OS_SDK_INT = "os_sdk_int";
        public static final String KEY_DEVICE_BRAND = "device_brand";
        public static final String KEY_DEVICE_MANUFACTURE = "device_manufacture";
        public static final String KEY_DEVICE_MODEL = "device_model";
        public static final String KEY_DEVICE_FULL_NAME = "device_full_name";
        public static final String KEY_USER_OPEN_ID = "user_open_id";
        public static final String KEY_APP_VERSION_CODE = "app_version_code";
        public static final String KEY_APP_PKG_NAME = "app_pkg_name";
        /**
         * Empty defaults keep toMap from writing null values unless a caller sets one.
         */
        public String msdkGameId = "";
        public String gameId = "";
        public String sdkVersion = "";
        public String osVersion = "";
        public String osSdkInt = "";
        public String deviceBrand = "";
        public String deviceManufacture = "";
        public String deviceModel = "";
        public String userOpenId = "";
        public String appVersionCode = "";
        public String appPkgName = "";

        /**
         * Puts into the given map and replaces earlier values under the same keys; the map is not
         * cleared first.
         */
        public void toMap(Map<String, String> map) {
            map.put(KEY_MSDK_GAME_ID, msdkGameId);
            map.put(KEY_GAME_ID, gameId);
            map.put(KEY_SDK_VERSION, sdkVersion);
            map.put(KEY_OS_VERSION, osVersion);
            map.put(KEY_OS_SDK_INT, osSdkInt);
            map.put(KEY_DEVICE_BRAND, deviceBrand);
            map.put(KEY_DEVICE_MANUFACTURE, deviceManufacture);
            map.put(KEY_DEVICE_MODEL, deviceModel);

            map.put(KEY_USER_OPEN_ID, userOpenId);
            map.put(KEY_APP_VERSION_CODE, appVersionCode);
            map.put(KEY_APP_PKG_NAME, appPkgName);

            // extra
            map.put(KEY_DEVICE_FULL_NAME, deviceManufacture + "_" + deviceModel + "_" + osSdkInt);

        }
    }

}
