/*
 * Bridges a Dart method channel named flutter_flog to Logger2 file logging. Dart calls init first;
 * onMethodCall routes init, write, flush, getLogFilePath and setTimeOffset to their handlers.
 * Engine and activity attach fill the shared application and context, and activity attach
 * registers lifecycle callbacks that log foreground and background and flush on stop, but only
 * once init has succeeded. Engine detach removes the handler and callbacks.
 */
package com.alletia.flutter_flog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alletia.common.log.Level;
import com.alletia.common.log.Logger2;
import com.alletia.mars.xlog.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

public class FlutterFlogPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    private static final String TAG = "FlutterFlogPlugin";
    private static EventChannel.StreamHandler messageHandler = new EventChannel.StreamHandler() {
        @Override
        public void onCancel(Object o) {

        }

        @Override
        public void onListen(Object o, EventChannel.EventSink b) {

        }
    };
    /**
     * Static, so shared by every plugin instance; set on engine and activity attach, cleared on
     * engine detach.
     */
    private static Application application;
    private Context context;
    private MethodChannel channel;
    /**
     * Holds the result of the latest init call and gates the lifecycle logging.
     */
    private boolean initialized = false;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Logger2.init runs only in initXlog, so nothing is logged here before a successful
            // init.
            if (!initialized)
                return;
            Logger2.info("lifecyle", "FOREGROUND");
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (!initialized)
                return;
            Logger2.info(TAG, "BACKGROUND");
            long start = System.currentTimeMillis();
            // Flushing on stop gets buffered log lines onto disk as the app goes to the
            // background; the time taken goes to the xlog Log directly.
            Logger2.flush(true);
            Log.i(TAG, "sync takes:" + (System.currentTimeMillis() - start));
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    private boolean initXlog(MethodCall call, MethodChannel.Result result) {
        // Returning false makes onMethodCall answer with the ArgumentInvalid error instead of
        // success.
        if (context == null || application == null)
            return false;
        String path = call.argument("filePath");
        String name = call.argument("fileName");
        String pubKey = call.argument("pubKey");

        if (TextUtils.isEmpty(name)) {
            name = "app";
        }
        // level and debug are unboxed, so a call missing either throws NullPointerException.
        int level = call.argument("level");
        File verboseLog = new File(context.getExternalFilesDir(null), "log/verbose");
        // A file at log/verbose under external files turns debug on whatever Dart passed.
        boolean verbose = verboseLog.exists();
        boolean debug = call.argument("debug");

        debug = debug || verbose;
        if (TextUtils.isEmpty(pubKey)) {
            pubKey = "";
        }
        Context currContext = context;
        if (currContext == null) {
            currContext = application;
        }
        if (TextUtils.isEmpty(path)) {
            // With no filePath, logs go to an xlog folder under the internal files directory.
            path = currContext.getFilesDir() + "/xlog";
        }
        Logger2.init(currContext, debug, path, name, 0, 0L);
        Level tlogLevel = Level.INFO;
        // The Dart level is an ordinal into Level; out-of-range values such as -1 leave INFO.
        if (level < Level.values().length && level >= 0) {
            tlogLevel = Level.values()[level];
        }
        Logger2.setLevel(tlogLevel);
        Logger2.info(TAG, "init xlog debug flag:" + debug + ", level:" + level + ", tlogLevel:" + tlogLevel + ", pubKey:" + pubKey + ",cachePath:" + path);
        return true;
    }

    private void registerLifecycleCallbacks() {
        // Unregistering first keeps repeated attach and reattach calls from registering the same
        // callbacks twice.
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private void initChannels(BinaryMessenger messenger, Context applicationContext) {
        // The cast assumes the application context is an Application; otherwise
        // ClassCastException.
        application = (Application) applicationContext.getApplicationContext();
        context = applicationContext.getApplicationContext();
        channel = new MethodChannel(messenger, "flutter_flog");
        channel.setMethodCallHandler(this);
        new EventChannel(messenger, "flutter_flog_native_to_dart").setStreamHandler(messageHandler);
    }

    private void writeLog(MethodCall call, MethodChannel.Result result) {
        int level = call.argument("level");
        String tag = call.argument("tag");
        String text = call.argument("text");
        // Maps the ordinal to a Logger2 call: anything at or below VERBOSE logs verbose, ERROR and
        // FATAL share error, and a level matching no branch writes nothing.
        if (level <= Level.VERBOSE.ordinal()) {
            Logger2.verbose(tag, text);
        } else if (level == Level.DEBUG.ordinal()) {
            Logger2.debug(tag, text);
        } else if (level == Level.INFO.ordinal()) {
            Logger2.info(tag, text);
        } else if (level == Level.WARN.ordinal()) {
            Logger2.warn(tag, text);
        } else if (level == Level.ERROR.ordinal() || level == Level.FATAL.ordinal()) {
            Logger2.error(tag, text);
        }
    }

    // FlutterPlugin
    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        initChannels(flutterPluginBinding.getBinaryMessenger(), flutterPluginBinding.getApplicationContext());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Assumes onAttachedToEngine set channel; the method handler is dropped before the
        // references are cleared.
        channel.setMethodCallHandler(null);
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        channel = null;
        // context is left in place; only channel and the static application are nulled.
        application = null;
    }

    // ActivityAware
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        Log.i(TAG, "onAttachedToActivity");
        Activity activity = binding.getActivity();
        application = activity.getApplication();
        context = application.getApplicationContext();
        // Callbacks are registered here rather than on engine attach, so lifecycle logging needs
        // an activity.
        registerLifecycleCallbacks();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        Log.i(TAG, "onReattachedToActivityForConfigChanges");
        Activity activity = binding.getActivity();
        application = activity.getApplication();
        context = application.getApplicationContext();
        registerLifecycleCallbacks();
    }

    @Override
    public void onDetachedFromActivity() {
        // Lifecycle callbacks stay registered after activity detach; only engine detach removes
        // them.
        Log.i(TAG, "onDetachedFromActivity");
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        Log.i(TAG, "onDetachedFromActivityForConfigChanges");
    }

    // MethodCallHandler
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Method names map first to a small code, then the code to an action; unknown names keep
        // -1 and get notImplemented.
        int path = -1;
        switch (call.method) {
            case "getLogFilePath":
                path = 0;
                break;
            case "setTimeOffset":
                path = 1;
                break;
            case "flush":
                path = 2;
                break;
            case "write":
                path = 3;
                break;
            case "init":
                path = 4;
                break;
            default:
                break;
        }
        switch (path) {
            case 0:
                // The file that the log is written to, or this fixed string before init.
                File logFile = Logger2.getLogFile();
                String xlogPath = logFile != null ? logFile.getAbsolutePath() : "not implementation";
                Log.i(TAG, "xlogPath=" + xlogPath);
                result.success(xlogPath);
                break;
            case 1:
                // The offset is parsed but not applied
                long diff = Long.parseLong(call.argument("millisecond").toString());
                result.success("");
                break;
            case 2:
                Logger2.flush(true);
                result.success("");
                break;
            case 3:
                writeLog(call, result);
                // Replies success even when the level matched no branch.
                result.success("");
                break;
            case 4:
                // A failed re-init sets the flag back to false, which stops lifecycle logging
                // again.
                this.initialized = initXlog(call, result);
                if (this.initialized) {
                    result.success("");
                } else {
                    result.error("ArgumentInvalid", "init failed because context is null", null);
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }

}
