// Stand-in for the CrashSight crash-reporting SDK: it keeps its settings (server, app id, user)
// and the crash callback, and its test crashes throw; no report leaves the device.
package com.uqm.crashsight.crashreport;

import android.content.Context;

import java.util.Map;

/**
 * Settings are only stored in static fields: the server URL and strategy are never read, this
 * class never calls the crash callback, and isDebug is ignored. Both test crashes throw a Java
 * exception on the calling thread, the native one included.
 */
public class CrashReport {
    private static String serverUrl;
    private static String appId;
    private static String userId;
    private static UserStrategy strategy;

    public static class CrashHandleCallback {
        public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }
    }

    public static class UserStrategy {
        private CrashHandleCallback crashHandleCallback;
        private String deviceModel;
        private String deviceID;

        public UserStrategy(Context context) {
        }

        public CrashHandleCallback getCrashHandleCallback() {
            return crashHandleCallback;
        }

        public void setCrashHandleCallback(CrashHandleCallback crashHandleCallback) {
            this.crashHandleCallback = crashHandleCallback;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public void setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
        }

        public String getDeviceID() {
            return deviceID;
        }

        public void setDeviceID(String deviceID) {
            this.deviceID = deviceID;
        }
    }

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        initCrashReport(context, appId, isDebug, null);
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
        CrashReport.appId = appId;
        CrashReport.strategy = strategy;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    /** The app id it was started with, or null before that. */
    public static String getAppId() {
        return appId;
    }

    public static String getUserId() {
        return userId;
    }

    public static void testJavaCrash() {
        throw new RuntimeException("This Crash create for Test! You can go to CrashSight see more detail!");
    }

    public static void testNativeCrash() {
        throw new UnsupportedOperationException("no native crash handler in this stand-in");
    }
}
