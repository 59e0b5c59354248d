package com.tencent.grobot.system;

import android.content.Context;
import android.os.Build;

import com.tencent.grobot.api.common.Const;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The device the game runs on.
 */
public class Devices {
    /**
     * Whether the game runs on a cloud-gaming system, whose build names it.
     */
    public static boolean isRunningOnCloudSystem(Context context) {
        return (Build.PRODUCT + " " + Build.HARDWARE).toLowerCase(Locale.US).contains("cloud");
    }

    /**
     * The device's system, brand, model and notch, as JSON.
     */
    public static String getDeviceInfo() {
        try {
            return new JSONObject()
                    .put(Const.SP_ARGS_RUNNING_SYSTEM, "Android")
                    .put(Const.SP_ARGS_SYSTEM_VERSION, Build.VERSION.RELEASE)
                    .put(Const.SP_ARGS_DEVICE_BRAND, Build.BRAND)
                    .put(Const.SP_ARGS_SYSTEM_MODEL, Build.MODEL)
                    .put(Const.SP_ARGS_IS_NOTCH, Screens.isNotch())
                    .put(Const.SP_ARGS_NOTCH_SIZE, new org.json.JSONArray(Screens.notchSizeCompat()))
                    .toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
