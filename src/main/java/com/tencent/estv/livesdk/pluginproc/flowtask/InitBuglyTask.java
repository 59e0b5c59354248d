/*
 * Starts a crash-reporting SDK by reflection, using an app ID and an optional server URL read from
 * the JSON appConfig in InitData. process picks the app ID by matching the running package name
 * against two bundle IDs. initSDK then takes the CrashSight path when a server URL is present and
 * the Bugly path otherwise. Each path resolves a CrashReport class through getCrashReport and
 * invokes its static methods, so none of these SDKs is referenced at compile time. Every failure
 * is logged or printed, and the flow continues with dispatcher.next() in all cases.
 */
package com.tencent.estv.livesdk.pluginproc.flowtask;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.estv.host.flowTaskLib.FlowTask;
import com.tencent.estv.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.ves.utils.StringUtils;
import com.tencent.tga.tlog.TLog;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class InitBuglyTask extends FlowTask<InitData> {
    private static final String TAG = "livesdk_InitBugly";

    private Context mContext;

    public InitBuglyTask(Context context) {
        mContext = context;
    }

    /**
     * Returns null instead of throwing when the class is absent, which lets getCrashReport move on
     * to its next candidate.
     */
    private Class classForName(String fullPath) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(fullPath);
        } catch (ClassNotFoundException e) {
            TLog.e(TAG, e.getMessage());
        }
        return clazz;
    }

    /**
     * Returns the first class that loads, tried in order: the CrashSight class (only when
     * isTrySightFirst is true), then Bugly, then Bugly MSDK; returns null if none of them is
     * present.
     */
    private Class getCrashReport(boolean isTrySightFirst) {
        Class clazz = null;
        // try sight first
        if (isTrySightFirst) {
            clazz = classForName("com.uqm.crashsight.crashreport.CrashReport");
        }
        // fall back to bugly
        if (clazz == null) {
            clazz = classForName("com.tencent.bugly.crashreport.CrashReport");
        }
        // fall back to bugly msdk
        if (clazz == null) {
            clazz = classForName("com.tencent.bugly.msdk.crashreport.CrashReport");
        }
        return clazz;
    }

    private void initSDK(String appId, String serverUrl, boolean isDebug) {
        TLog.i(TAG, "initSDK, buglyId: " + appId + ", crashSightUrl: " + serverUrl);
        // optString yields "" for a missing key, so an absent crashSightUrl selects the plain
        // Bugly init.
        if (StringUtils.isNotEmpty(serverUrl)) {
            invokeCrashSightSDK(appId, serverUrl, isDebug);
        } else {
            invokeBuglySDK(appId, isDebug);
        }
    }

    private void invokeBuglySDK(String buglyId, boolean isDebug) {
        try {
            Class crashReport = getCrashReport(false);
            if (crashReport != null) {
                TLog.i(TAG, "CrashReport is :" + crashReport);
                // Both methods are static, hence the null receiver passed to invoke; a missing
                // method or a signature mismatch falls into the catch and is only logged.
                Method initCrashReportMethod = crashReport.getDeclaredMethod("initCrashReport", Context.class, String.class, boolean.class);
                initCrashReportMethod.invoke(null, mContext, buglyId, isDebug);
                TLog.i(TAG, "invokeBuglySDK success");
            }
        } catch (Exception e) {
            TLog.e(TAG, "invokeBuglySDK failed, error: " + e.getMessage());
        }
    }

    private void invokeCrashSightSDK(String appId, String serverUrl, boolean isDebug) {
        try {
            Class crashReport = getCrashReport(true);
            if (crashReport != null) {
                TLog.i(TAG, "CrashReport class is :" + crashReport);
                // The server URL is set before initCrashReport is invoked, and if the class has no
                // setServerUrl the resulting exception skips the init as well.
                Method setServerUrl = crashReport.getDeclaredMethod("setServerUrl", String.class);
                setServerUrl.invoke(null, serverUrl);

                Method initCrashReport = crashReport.getDeclaredMethod("initCrashReport", Context.class, String.class, boolean.class);
                initCrashReport.invoke(null, mContext, appId, isDebug);
                TLog.i(TAG, "invokeCrashSightSDK cuccess");
            }
        } catch (Exception e) {
            TLog.e(TAG, "invokeCrashSightSDK failed, error: " + e.getMessage());
        }
    }

    @Override
    public void process(InitData data, FlowTaskDispatcher<InitData> dispatcher) {
        try {
            JSONObject jsonObject = new JSONObject(data.appConfig);
            String gameBundleId = jsonObject.optString("game_bundle_id");
            String tiyanBundleId = jsonObject.optString("tiyan_bundle_id");
            String appId = null;
            String packageName = mContext.getPackageName();
            // If the package matches neither bundle ID, appId stays null and no SDK is
            // initialised; a configured but empty bugly id has the same effect.
            if (TextUtils.equals(packageName, gameBundleId)) {
                appId = jsonObject.optString("game_bugly_id");
            } else if (TextUtils.equals(packageName, tiyanBundleId)) {
                appId = jsonObject.optString("tiyan_bugly_id");
            }

            String serverUrl = jsonObject.optString("crashSightUrl");
            if (StringUtils.isNotEmpty(appId)) {
                // Debug mode is on only when isDebug is exactly "1".
                initSDK(appId, serverUrl, TextUtils.equals(data.initParamBean.isDebug,"1"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached after a JSON parse error, so crash-report setup never blocks the init flow.
        dispatcher.next();
    }
}
