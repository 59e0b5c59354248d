/*
 * init builds a sorted parameter map from the SdkInfo, records its text form and asks ResHub for
 * the hotfix resource. On success it unpacks the archive into a per-version folder and stores that
 * folder's path in shared preferences under the same key. loadLocalHotfix reads the path back and
 * accepts it only while the folder holds the patch's meta file.
 */
package com.tencent.grobot.sdkfix.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.grobot.sdkfix.PatchManager;
import com.tencent.grobot.sdkfix.bean.PatchMeta;
import com.tencent.grobot.sdkfix.bean.SdkInfo;
import com.tencent.rdelivery.reshub.api.ResHub;
import com.tencent.up.nb.core.utils.GZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fetches the SDK's patches through ResHub (resource "hotfix", asked for with the SDK's and the
 * device's details). A delivered patch is unpacked into files/sdkfix/<version> and applied on the
 * next start, when loadLocalHotfix finds it.
 */
public class RDeliveryPatchFetcher {
    private static final String TAG = "RDeliveryPatchFetcher";
    private static String lastResHubParams = "";

    public static void init(Context context, SdkInfo sdkInfo) {
        Context app = context.getApplicationContext();
        // The TreeMap keeps keys sorted, so the same values always give the same text in
        // lastResHubParams. The four puts that follow fetchExt replace any key of the same name it
        // added.
        Map<String, String> params = new TreeMap<>();
        sdkInfo.fetchExt.toMap(params);
        params.put("sdk_id", sdkInfo.sdkId);
        params.put("app_version", sdkInfo.appVersion);
        params.put("is_64bit", String.valueOf(sdkInfo.is64bit));
        params.put("debug_env", String.valueOf(sdkInfo.isDebugEnv));
        // This is recorded before the fetch, so it reflects the last request even when that
        // request fails.
        lastResHubParams = params.toString();
        new ResHub(params, new LoggerForResHub()).fetch(Const.SDK_FIX_HOT_FIX_KEY, app.getCacheDir(), (success, version, file, error) -> {
            if (!success) {
                PatchLog.i(TAG, "no new patch: %s", error);
                return;
            }
            File dir = new File(PatchUtil.getPatchDir(app, version));
            // Any earlier unpack of the same version is removed first, so stale files cannot mix
            // with the new ones.
            PatchUtil.deleteRecursively(dir);
            try {
                GZipUtil.upZipFile(file, dir.getPath());
                // The path is saved only after unpacking succeeds. After an IOException the
                // previous path stays, and if it named the folder just cleared, the meta check in
                // loadLocalHotfix rejects it.
                prefs(app).edit().putString(Const.SDK_FIX_HOT_FIX_KEY, dir.getPath()).apply();
                PatchLog.i(TAG, "patch %s ready in %s", version, dir);
            } catch (IOException e) {
                PatchLog.e(TAG, "unpack patch " + version + " failed", e);
            }
            // The downloaded archive is deleted whether unpacking succeeded or threw.
            file.delete();
        });
    }

    /**
     * The folder of the last patch fetched, or null.
     */
    public static String loadLocalHotfix() {
        String dir = prefs(PatchManager.getAppContext()).getString(Const.SDK_FIX_HOT_FIX_KEY, null);
        return dir != null && new File(dir, PatchMeta.META_FILE_NAME).exists() ? dir : null;
    }

    public static String getLastResHubParams() {
        return lastResHubParams;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Const.SDK_FIX_SP_NAME, Context.MODE_PRIVATE);
    }
}
