/*
 * Keeps the SDK hot-fix state in static fields: app context, SDK info, listener and the active
 * patch directory. init must run first, because applyPatch reads sdkInfo.sdkVersion and
 * getAppContext throws until then; init can also start RDeliveryPatchFetcher. updateAndApplyPatch
 * prefers a test patch copied from external storage and otherwise uses the fetcher's local hotfix,
 * applying it through PatchLoader. Until a patch applies, getActivePatchDir returns "" and
 * getPatchSoPath returns its input unchanged.
 */
package com.tencent.grobot.sdkfix;

import android.content.Context;

import androidx.annotation.Nullable;

import com.tencent.grobot.sdkfix.bean.PatchState;
import com.tencent.grobot.sdkfix.bean.SdkInfo;
import com.tencent.grobot.sdkfix.impl.PatchLoader;
import com.tencent.grobot.sdkfix.impl.PatchLog;
import com.tencent.grobot.sdkfix.impl.PatchNative;
import com.tencent.grobot.sdkfix.impl.PatchUtil;
import com.tencent.grobot.sdkfix.impl.RDeliveryPatchFetcher;

import java.io.File;

/**
 * sdk热修管理类
 */
public class PatchManager {
    private static final String TAG = "PatchManager";
    private static Context appContext;
    private static SdkInfo sdkInfo;
    private static PatchListener patchListener;

    private static String activePatchDir;

    private static boolean patchApplied = false;

    public static boolean applyPatch(String latestPatchDir) {
        PatchLog.i(TAG, "Apply Patch:%s", latestPatchDir);
        // This dereferences sdkInfo, so calling it before init throws a NullPointerException.
        PatchLoader.ApplyPatchCode rc = PatchLoader.applyPatch(sdkInfo.sdkVersion, latestPatchDir, patchListener);
        // State changes only on OK, so a failure here leaves the previous active directory and
        // flag as they were.
        if (rc == PatchLoader.ApplyPatchCode.OK) {
            activePatchDir = latestPatchDir;
            patchApplied = true;
        }
        return rc == PatchLoader.ApplyPatchCode.OK;
    }

    // 获取当前激活的Patch
    public static String getActivePatchDir() {
        // Callers get "" rather than null whenever no patch is active.
        if (!patchApplied || activePatchDir == null || activePatchDir.isEmpty()) {
            return "";
        }
        return activePatchDir;
    }

    // 获取Patch应用的AppContext
    public static Context getAppContext() {
        if (appContext == null) {
            throw new IllegalStateException("PatchManager not initialized");
        }
        return appContext;
    }

    // 获取patch的so路径
    public static String getPatchSoPath(String path) {
        // Before any patch applies, the path is returned without consulting PatchNative.
        if (!patchApplied) {
            return path;
        }
        return PatchNative.replaceSo(path);
    }

    // 获取热修状态
    @Nullable
    public static PatchState getPatchState() {
        // Returns null until init has stored sdkInfo.
        if (sdkInfo == null) return null;
        PatchState state = new PatchState(sdkInfo);
        PatchLoader.fillState(state);
        return state;
    }

    // 获取打了Patch的ClassLoader
    public static ClassLoader getPatchedClassLoader() {
        return PatchLoader.getPatchedClassLoader();
    }

    /**
     * Synchronized so concurrent callers initialize once. Later calls are ignored even when they
     * pass a different sdkInfo or fetcher flag.
     */
    public synchronized static void init(Context application, SdkInfo sdkInfo, boolean enableFetcher) {
        if (isInitialized()) {
            PatchLog.w(TAG, "PatchManager already initialized");
            return;
        }
        PatchLog.i(TAG, "PatchManager init");

        // Only the application context is kept, so the static field does not hold the caller's
        // component.
        PatchManager.appContext = application.getApplicationContext();
        PatchManager.sdkInfo = sdkInfo;
        PatchManager.patchApplied = false;

        if (enableFetcher) {
            RDeliveryPatchFetcher.init(appContext, sdkInfo);
        }
    }

    private static boolean isInitialized() {
        return appContext != null && sdkInfo != null;
    }

    private static String loadTestHotfix() {
        if (appContext == null) {
            PatchLog.e(TAG, "app context is null");
            return null;
        }
        // A test patch is expected at <external files dir>/test_hotfix/metadata.json.
        File extPatches = appContext.getExternalFilesDir(null);
        if (extPatches == null) {
            PatchLog.e(TAG, "getExternalFilesDir is null");
            return null;
        }
        File extTestHotfix = new File(extPatches, "test_hotfix");
        File extPatchMetadata = new File(extTestHotfix, "metadata.json");
        if (!extPatchMetadata.exists()) {
            return null;
        }
        // copy到内部cache
        File cachePatches = new File(PatchManager.appContext.getCacheDir(), "test_hotfix");
        // The old cache copy is deleted first so files from a previous test patch do not mix into
        // the new one.
        if (cachePatches.exists()) {
            PatchUtil.deleteRecursively(cachePatches);
        }
        cachePatches.mkdirs();
        // On a copy failure this returns null, and updateAndApplyPatch falls back to the fetcher's
        // hotfix.
        if (!PatchUtil.copyFileOrDir(extTestHotfix, cachePatches)) {
            return null;
        }
        return cachePatches.getAbsolutePath();
    }

    public static void setPatchListener(PatchListener listener) {
        patchListener = listener;
    }

    public static boolean updateAndApplyPatch() {
        // A test patch, when present, wins over the fetched hotfix.
        String patchDir = loadTestHotfix();
        if (patchDir != null) PatchLog.i(TAG, "Load patch from test");
        else patchDir = RDeliveryPatchFetcher.loadLocalHotfix();
        if (patchDir == null) {
            PatchLog.i(TAG, "No patch");
            return false;
        }
        // The flag is overwritten with this result. A failed apply therefore clears an earlier
        // success, and getActivePatchDir then returns "".
        patchApplied = applyPatch(patchDir);
        PatchLog.i(TAG, "patch apply success:%b", patchApplied);

        return patchApplied;
    }
}
