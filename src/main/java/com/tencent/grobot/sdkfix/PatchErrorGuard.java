package com.tencent.grobot.sdkfix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.tencent.grobot.sdkfix.impl.PatchLog;

import java.lang.ref.WeakReference;

/**
 * 记录patch应用后发生的崩溃次数
 */
public class PatchErrorGuard {
    private final static String TAG = "PatchErrorGuards";
    private static final String PREF_NAME = "patch_error_guards";
    private static final String KEY_LAST_PATCH_DIR = "last_patch_dir";
    private static final String KEY_CONTINUES_CRASH_COUNT = "continus_crash_count";
    // 原始的崩溃处理handler
    private static Thread.UncaughtExceptionHandler originalCrashHandler;
    // 只检测Patch后这段时间内的崩溃
    private static final long DEFAULT_TIMEOUT_MS = 10000L;
    private static final int MAX_FAILURE_COUNT = 1;

    private static volatile PatchErrorGuard INSTANCE;
    private final SharedPreferences prefs;
    private static WeakReference<Context> appContext;
    private int crashCount;
    private String lastPatchDir;

    private boolean patchApplied = false;

    public PatchErrorGuard(Context context) {
        appContext = new WeakReference<>(context.getApplicationContext());
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.lastPatchDir = prefs.getString(KEY_LAST_PATCH_DIR, "");
        this.crashCount = prefs.getInt(KEY_CONTINUES_CRASH_COUNT, 0);
    }
    public static synchronized PatchErrorGuard createInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PatchErrorGuard(context);
        }
        return INSTANCE;
    }

    @NonNull
    public static PatchErrorGuard getInstance() {
        if (INSTANCE == null) {
            synchronized (PatchErrorGuard.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PatchErrorGuard(PatchManager.getAppContext());
                }
            }
        }
        return INSTANCE;
    }

    private void clearCrashCount() {
        PatchLog.i(TAG, "clear crash count");
        prefs.edit()
                .remove(KEY_CONTINUES_CRASH_COUNT)
                .apply();
    }

    public boolean isSafePatchable(String patchDir) {
        // 第一次Patch总是安全的
        if (patchDir == null || patchDir.isEmpty()) {
            return false;
        } else {
            if (!patchDir.equals(this.lastPatchDir)) {
                return true;
            }

            // 已经patch，检查崩溃次数
            if (crashCount < MAX_FAILURE_COUNT) {
                return true;
            } else {
                PatchLog.e(TAG, "patch %s crashed for %d times, exceed %d, skip", patchDir, this.crashCount, MAX_FAILURE_COUNT);
                return false;
            }
        }
    }

    /**
     * 请勿修改参数和方法名
     */
    @Keep
    public static void onCrashHappened(String msg) {
        getInstance().onCrash(msg);
    }

    @SuppressLint("ApplySharedPref")
    public void onCrash(String msg) {
        if (!patchApplied || this.lastPatchDir.isEmpty()) {
            PatchLog.e(TAG, "onCrash, but patchApplied:%b, patch dir:%s", this.patchApplied, this.lastPatchDir);
            return;
        }

        int count = prefs.getInt(KEY_CONTINUES_CRASH_COUNT, 0);
        count++;
        prefs.edit()
                .putInt(KEY_CONTINUES_CRASH_COUNT, count)
                .commit();
        PatchLog.i(TAG, "onCrash:%s, crash count: %d", msg, count);
    }

    public boolean onPatchApplied(String patchDir) {
        if (patchDir == null || patchDir.isEmpty()) {
            return false;
        }
        if (!patchDir.equals(this.lastPatchDir)) {
            this.lastPatchDir = patchDir;
            clearCrashCount();
            prefs.edit()
                    .putString(KEY_LAST_PATCH_DIR, patchDir)
                    .apply();
        }
        this.patchApplied = true;

        startCatchCrash();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            PatchLog.i(TAG, "stopCatchCrash by timeout");
            stopCatchCrash();
            clearCrashCount();
        }, DEFAULT_TIMEOUT_MS);

        return true;
    }

    private static void startCatchCrash() {
        PatchLog.d(TAG, "startCatchCrash");
        startCatchJavaCrash();
        startCatchNativeCrash();
    }

    private static native void startCatchNativeCrash();

    private static void startCatchJavaCrash() {
        originalCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            Log.e(TAG, "Java crash: " + e.getMessage(), e);
            onCrashHappened(e.getMessage());
            // 交给原始的崩溃处理handler
            Thread.UncaughtExceptionHandler handler = originalCrashHandler;
            if (handler != null) {
                handler.uncaughtException(t, e);
            }
        });
    }

    private static void stopCatchCrash() {
        PatchLog.d(TAG, "stopCatchCrash");
        stopCatchJavaCrash();
        stopCatchNativeCrash();
    }

    private static native void stopCatchNativeCrash();
    private static void stopCatchJavaCrash() {
        Thread.setDefaultUncaughtExceptionHandler(originalCrashHandler);
        originalCrashHandler = null;
    }

}
