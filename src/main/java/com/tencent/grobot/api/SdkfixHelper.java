/*
 * Bridges the SDK entry points to the patch manager. init builds a SdkInfo from the host context,
 * the caller's parameters, build properties and the manifest game id, and passes it to
 * PatchManager. It then either clears or re-applies the patch directory saved in the
 * settings_grobot preferences. applyHotfix asks PatchManager to update and apply a patch, then
 * saves the resulting active directory under that same key, so a later init without forceReset
 * re-applies it. The two methods share state only through that one preference key.
 */
package com.tencent.grobot.api;

import static com.tencent.grobot.api.common.Const.SP_ARGS_CUR_ACTIVE_PATCH;
import static com.tencent.grobot.api.common.Const.SP_SDK;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.tencent.grobot.api.common.ApiLog;
import com.tencent.grobot.api.common.Const;
import com.tencent.grobot.api.common.Utils;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.sdkfix.PatchManager;
import com.tencent.grobot.sdkfix.bean.SdkInfo;

@Keep
public class SdkfixHelper {

    private static final String TAG = "SdkfixHelper";

    /**
     * Runs only when a host context exists and this is the main process, so other processes
     * neither update patches nor overwrite the stored path. The store comes after
     * updateAndApplyPatch so it records the directory that call leaves active.
     */
    @SuppressLint("ApplySharedPref")
    public static void applyHotfix() {
        Context context = AppContexts.host();
        if (context != null && Utils.isMainProcess(context)) {
            PatchManager.updateAndApplyPatch();
            context.getSharedPreferences(SP_SDK, Context.MODE_PRIVATE)
                    .edit()
                    .putString(SP_ARGS_CUR_ACTIVE_PATCH, PatchManager.getActivePatchDir())
                    .commit(); // commit writes to disk synchronously
        }
    }

    /**
     * Reads the game id from the manifest meta-data, first as any object via toString and, if that
     * gives nothing, as an int. When the key is absent, get returns null and getInt returns its
     * default 0, so the result is "0". If the host context or metaData is null, the exception is
     * logged and "" is returned.
     */
    public static String getGCloudGameId() {
        String msdkGameId = "";
        Context context = AppContexts.host();
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Object obj = appInfo.metaData.get("GCloud.GCloud.GameId");
            if (obj != null) {
                msdkGameId = obj.toString();
            }
            if (TextUtils.isEmpty(msdkGameId)) {
                msdkGameId = String.valueOf(appInfo.metaData.getInt("GCloud.GCloud.GameId"));
            }
            if (TextUtils.isEmpty(msdkGameId)) {
                msdkGameId = String.valueOf(appInfo.metaData.getLong("GCloud.GCloud.GameId"));
            }
        } catch (Exception e) {
            ApiLog.e(TAG, "get gameid fail.", e);
        }
        return msdkGameId;
    }

    /**
     * PatchManager.init runs first in both branches. With forceReset, the stored path is removed,
     * so no patch is applied until applyHotfix stores a new one. Otherwise a non-empty path saved
     * by an earlier applyHotfix is applied at once; an absent key reads as "" and only logs.
     */
    @SuppressLint("ApplySharedPref")
    public static void init(Context context, GRobot.SdkInitExParams params, boolean forceReset) {
        SdkInfo sdkInfo = new SdkInfo(context, Const.ID_MODULE_XIAOYUE);
        sdkInfo.sdkVersion = "5.1.3.121";
        sdkInfo.isDebugEnv = params.isDebugEnv;
        sdkInfo.fetchExt.msdkGameId = getGCloudGameId();
        sdkInfo.fetchExt.gameId = params.gameId;
        sdkInfo.fetchExt.sdkVersion = sdkInfo.sdkVersion;
        sdkInfo.fetchExt.osVersion = Build.VERSION.RELEASE;
        sdkInfo.fetchExt.osSdkInt= String.valueOf(Build.VERSION.SDK_INT);
        sdkInfo.fetchExt.deviceBrand = Build.BRAND;
        sdkInfo.fetchExt.deviceManufacture = Build.MANUFACTURER;
        sdkInfo.fetchExt.deviceModel = Build.MODEL;
        sdkInfo.fetchExt.userOpenId = params.openId;
        PatchManager.init(context, sdkInfo, forceReset);

        if (forceReset) {
            context.getSharedPreferences(SP_SDK, Context.MODE_PRIVATE)
                    .edit()
                    .remove(SP_ARGS_CUR_ACTIVE_PATCH)
                    .commit(); // commit writes to disk synchronously
        } else {
            SharedPreferences sp = context.getSharedPreferences(SP_SDK, Context.MODE_PRIVATE);
            String activePath = sp.getString(SP_ARGS_CUR_ACTIVE_PATCH, "");
            if (!activePath.isEmpty()) {
                PatchManager.applyPatch(activePath);
                GRobot.printLog(Log.INFO, TAG, "apply patch with: " + activePath);
            } else {
                GRobot.printLog(Log.INFO, TAG, "no active patch");
            }
        }
    }
}
