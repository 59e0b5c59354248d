/*
 * Java side of a native logger. Logging, prefetching and update calls are forwarded to native
 * functions, and level and mode enums travel as ordinals. InitLog stores the application context
 * and a private SharedPreferences file, and PrefetchLogger, UpdateLogger and the config getters
 * depend on that state. So InitLog has to run first. UpdateLogger stores a callback that
 * InvokeUpdateResultCallback later invokes after decoding an int mode.
 */
package com.tencent.grobot;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Logger {
    private static Context appContext;
    private static SharedPreferences prefs;
    private static UpdateResultCallback updateResultCallback;

    /**
     * The ordinal is what reaches the native side, running from Verbose as 0 to Error as 4, so
     * reordering these constants changes the levels that get logged.
     */
    public enum LogLevel
    {
        Verbose,
        Debug,
        Info,
        Warn,
        Error
    }

    /**
     * Decoded from an int by ordinal, so 0, 1 and 2 map to Default, WebPage and WebLayer in
     * declaration order.
     */
    public enum GalateaOpenMode
    {
        Default,
        WebPage,
        WebLayer
    }

    public interface UpdateResultCallback
    {
        void invoke(GalateaOpenMode openMode, String content, boolean useFallback, String version);
    }

    public static void Log(LogLevel level, String filename, String message)
    {
        LogNative(level.ordinal(), filename, message);
    }

    /**
     * For example, 1 becomes WebPage, while -1 or 3 only logs an error. A valid mode that arrives
     * with no stored callback is dropped without a log.
     */
    private static void InvokeUpdateResultCallback(int openMode, String content, boolean useFallback, String version)
    {
        if (openMode >= 0 && openMode < GalateaOpenMode.values().length)
        {
            if (updateResultCallback != null)
            {
                updateResultCallback.invoke(GalateaOpenMode.values()[openMode], content, useFallback, version);
            }
        }
        else
        {
            Log(LogLevel.Error, "Logger", "Unknown open mode:" + openMode);
        }
    }

    public static void InitLog(Context context, String sp, String configPath, boolean isDebug) {
        // The application context is kept rather than the caller's context, so a passed activity
        // is not held by this static field.
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(sp, Context.MODE_PRIVATE);

        InitLogNative(configPath, isDebug);
    }

    public static void PrefetchLogger(String configPath) {
        // appContext is null until InitLog runs, and in that case the error goes to
        // android.util.Log because the native logger may not be set up.
        if (appContext != null) {
            PrefetchLoggerNative(appContext, configPath);
        } else {
            Log.e("Logger", "PrefetchLogger error, null context");
        }
    }

    public static void UpdateLogger(String configPath, String configName, boolean isDebug, String debugBaseUrl, boolean disableUpdate, UpdateResultCallback callback)
    {
        // Each call replaces the previous callback. appContext is passed as-is, so it is null if
        // InitLog never ran. The native call takes debugBaseUrl last, after disableUpdate.
        updateResultCallback = callback;
        UpdateLoggerNative(appContext, configPath, configName, isDebug, disableUpdate, debugBaseUrl);
    }

    public static String getConfigValue(String configName){
        // An empty string is returned both for a key that was never saved and for any call made
        // before InitLog.
        if (prefs != null) {
            return prefs.getString(configName,"");
        } else {
            return "";
        }
    }

    public static void saveConfigValue(String configName,String configValue){
        // Does nothing before InitLog. apply() writes to disk asynchronously, although a following
        // getConfigValue already sees the new value.
        if (prefs != null) {
            prefs.edit().putString(configName,configValue).apply();
        }
    }

    public static native void InitLogNative(String key, boolean threadAsPrefix);
    public static native void PrefetchLoggerNative(Context context, String file);
    private static native void UpdateLoggerNative(Context context, String configPath, String configName, boolean isDebug, boolean disableUpdate, String debugBaseUrl);
    public static native void StopLog();
    public static native String GetMergedLogsNative(String path, String tag);
    private static native void LogNative(int logLevel, String tag, String message);
    public static native void ReportFeedbackNative(String content, String description);
}
