/*
 * Static facade that forwards every call to an IGRobot implementation loaded reflectively on first
 * use. The native "grobot" library is loaded when the class initialises. setActivity registers the
 * activity and runs SdkfixHelper.init once with SdkInitExParams that persist in SharedPreferences.
 * getImpl applies the hotfix and then loads GRobotImpl. Each forwarding method logs an error and
 * returns a default when no implementation can be loaded, so callers never see a null
 * implementation.
 */
package com.tencent.grobot.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.grobot.api.common.ApiLog;
import com.tencent.grobot.api.common.Utils;
import com.tencent.grobot.api.preload.LogConfigPreloader;
import com.tencent.grobot.api.preload.NBPreloader;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.sdkfix.PatchManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class GRobot {
    public static final String TAG = "GRobot";

    public static void preload() {
        NBPreloader.preload();
        LogConfigPreloader.Preload();
    }

    public static class SdkInitExParams {
        private static final String KEY_GAME_ID = "game_id";
        private static final String KEY_OPEN_ID = "open_id";
        private static final String KEY_DEBUG_ENV = "debug_env";
        private static final String SP_SDK_FIX = "grobot_sdkfix";

        /**
         * Kept non-null by the constructor and by load, which falls back to the current value when
         * no key is stored.
         */
        @NonNull
        public String gameId;
        @NonNull
        public String openId;
        public boolean isDebugEnv;

        public void load(@NonNull Context context) {
            SharedPreferences sp = context.getSharedPreferences(SP_SDK_FIX, Context.MODE_PRIVATE);

            // Each current field is the default, so a key that was never saved keeps its value in
            // memory instead of being reset.
            gameId = sp.getString(KEY_GAME_ID, gameId);
            openId = sp.getString(KEY_OPEN_ID, openId);
            isDebugEnv = sp.getBoolean(KEY_DEBUG_ENV, isDebugEnv);
        }

        public void save(@NonNull Context context) {
            SharedPreferences sp = context.getSharedPreferences(SP_SDK_FIX, Context.MODE_PRIVATE);
            // apply() commits asynchronously, and load from the same process sees the new values
            // at once.
            sp.edit()
                    .putString(KEY_GAME_ID, gameId)
                    .putString(KEY_OPEN_ID, openId)
                    .putBoolean(KEY_DEBUG_ENV, isDebugEnv)
                    .apply();
        }

        public SdkInitExParams(@NonNull String gameId, @NonNull String openId, boolean isDebugEnv) {
            this.gameId = gameId;
            this.openId = openId;
            this.isDebugEnv = isDebugEnv;
        }
    }

    private static final AtomicBoolean sdkFixInited = new AtomicBoolean(false);

    /**
     * Starts with empty ids and no debug flag until setSdkInitExParams or a stored copy read in
     * setActivity replaces them.
     */
    private static SdkInitExParams sdkInitExParams = new SdkInitExParams("","",false);
    
    public static void setSdkInitExParams(SdkInitExParams exParams) {
        // A null argument is ignored and the previous parameters stay in effect.
        if (exParams == null) {
            return;
        }
        
        sdkInitExParams = exParams;
        Context context = AppContexts.host();
        // Without a host context the parameters live only in memory. A later setActivity then
        // overlays only the keys already saved.
        if (context != null) {
            sdkInitExParams.save(context);
        }
    }

    public static SdkInitExParams getSdkInitExParams() {
        return sdkInitExParams;
    }

    public static void setActivity(Activity activity) {
        AppContexts.put(0, activity);
        
        // 尝试加载保存的SdkInitExParams参数
        sdkInitExParams.load(activity);
        
        if (!sdkFixInited.get()) {
            initSdkFix(activity);
        }
        ApiLog.i(TAG, "setActivity:" + activity);
    }

    private static void initSdkFix(Context context) {
        // The flag is set only after init ran with a non-null context. A null context leaves it
        // false, so the next setActivity tries again.
        if (sdkFixInited.get()) {
            return;
        }
        if (context != null) {
            SdkfixHelper.init(context, sdkInitExParams, Utils.isMainProcess(context));
            sdkFixInited.set(true);
        }
    }

    private static volatile @Nullable IGRobot impl;

    private GRobot() {
        throw new UnsupportedOperationException("Can not create an object.");
    }

    /**
     * Double-checked locking on the volatile field, so concurrent first callers load at most one
     * instance. If both attempts fail, impl stays null and the next call repeats the whole
     * sequence, the hotfix step included.
     */
    private static IGRobot getImpl() {
        if (impl == null) {
            ApiLog.i(TAG, "impl is null, load now");
            synchronized (GRobot.class) {
                if (impl == null) {
                    SdkfixHelper.applyHotfix();
                    impl = tryLoadImpl();
                    if (impl == null) {
                        // 加载失败时重试一次
                        impl = tryLoadImpl();
                    }
                // This block runs only for the call that created the instance, and initFFI is made
                // only in the main process.
                if (impl != null) {
                    /*
                     * initFFI依赖impl初始化完成
                     */
                    if (Utils.isMainProcess(AppContexts.host())) {
                        impl.initFFI();
                    } else {
                        Log.i(TAG, "setActivity: skip initFFI because not in main process");
                    }
                }
                }
            }
        }
        return GRobot.impl;
    }

    private static @Nullable IGRobot tryLoadImpl() {
        try {
            return (IGRobot) GRobot.loadClass("com.tencent.grobot.GRobotImpl").newInstance();
        } catch (Exception e) {
            Log.e(TAG, "Failed to load GRobotImpl", e);
            return null;
        }
    }

    // 优先从patch的ClassLoader加载类，失败时回退到Class.forName
    @Keep
    public static Class<?> loadClass(String classPath) throws ClassNotFoundException {
        // Slash paths become dotted names, so "com/tencent/grobot/GRobotImpl" and the dotted form
        // load the same class.
        String realPath = classPath.replace('/', '.');

        final ClassLoader patchedLoader = PatchManager.getPatchedClassLoader();

        if (patchedLoader != null) {
            try {
                Class<?> clazz = patchedLoader.loadClass(realPath);
                return clazz;
            } catch (ClassNotFoundException e) {
                // A class missing from the patch loader is logged and looked up with
                // Class.forName. That lookup's ClassNotFoundException reaches the caller.
                Log.e(TAG, "find class by patch fail: " + realPath + " classloader:" + patchedLoader);
            }
        }

        Class<?> clazz = Class.forName(realPath);
        return clazz;
    }

    @Keep
    public static String getSoPath(String soName) {
        /*
         * 确保impl被初始化
         */
        getImpl();
        String patchSoPath = PatchManager.getPatchSoPath(soName);
        // An unchanged name is treated as having no patched library.
        if (!patchSoPath.equals(soName)) {
            return patchSoPath;
        }
        /*
         * 如果没有patch的so，就从context中获取对应的so路径
         */
        Context context = AppContexts.host();
        if (context == null) {
            throw new IllegalStateException("get context fail!");
        }
        String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
        // For example, "grobot" becomes the app's nativeLibraryDir followed by "/libgrobot.so".
        String orgSoPath = nativeLibraryDir + "/" + "lib" + soName + ".so";
        return orgSoPath;
    }

    @Keep
    public static long loadSo(String libName, int rtldMode) {
        IGRobot impl = getImpl();
        if (impl != null) {
            return impl.loadSo(libName, rtldMode);
        } else {
            Log.e(TAG, "loadSo: Failed to load GRobotImpl");
            // 0 is returned when no implementation could be loaded.
            return 0;
        }
    }

    public static native String getStringFromRemote(String value);

    public static void prefetchLogConfig(@Nullable String configURL) {
        IGRobot impl = getImpl();
        if (impl != null) {
            impl.prefetchLogConfig(configURL);
        } else {
            Log.e(TAG, "prefetchLogConfig: Failed to load GRobotImpl");
        }
    }


    public static void init(String cfgUrl) {
        IGRobot impl = getImpl();
        if (impl != null) {
            impl.init(cfgUrl);
        } else {
            Log.e(TAG, "init: Failed to load GRobotImpl");
        }
    }
    
    /**
     * 初始化ffi相关资源
     */
    public static void initFFI() {
        IGRobot impl = getImpl();
        if (impl != null) {
            impl.initFFI();
        } else {
            Log.e(TAG, "initFFI: Failed to load GRobotImpl");
        }
    }

    public static void OnSpeechToText(String str, int confidence) {
        IGRobot impl = getImpl();
        if (impl != null) {
            impl.OnSpeechToText(str, confidence);
        } else {
            Log.e(TAG, "OnSpeechToText: Failed to load GRobotImpl");
        }
    }

    public static void showNativeView(String config) {
        IGRobot impl = getImpl();
        if (impl != null) {
            impl.showNativeView(config);
        } else {
            Log.e(TAG, "showNativeView: Failed to load GRobotImpl");
        }
    }

    public static void closeNativeView() {
        IGRobot impl = getImpl();
        if (impl != null) {
            impl.closeNativeView();
        } else {
            Log.e(TAG, "closeNativeView: Failed to load GRobotImpl");
        }
    }

    public static void closeGCloudView() {
        IGRobot impl = getImpl();
        if (impl != null) {
            impl.closeGCloudView();
        } else {
            Log.e(TAG, "closeGCloudView: Failed to load GRobotImpl");
        }
    }

    public static boolean isShowing() {
        IGRobot impl = getImpl();
        if (impl != null) {
            return impl.isShowing();
        } else {
            Log.e(TAG, "isShowing: Failed to load GRobotImpl");
            return false;
        }
    }

    public static void printLog(int priority, @Nullable String tag, @NonNull String msg) {
        // Until an implementation exists, messages go straight to ApiLog, so logging never
        // triggers loading. Once impl is set, messages go through it.
        if (impl == null) {
            // 优先吐log
            ApiLog.log(priority, tag, msg);
        } else {
            // 如果可以获取到impl了，统一使用impl吐log
            IGRobot impl = getImpl();
            if (impl != null) {
                impl.printLog(priority, tag, msg);
            } else {
                Log.e(TAG, "printLog: Failed to load GRobotImpl");
            }
        }
    }

    public static void onGlobalCallback(int eventId, String content) {
        IGRobot impl = getImpl();
        if (impl != null) {
            impl.onGlobalCallback(eventId, content);
        } else {
            Log.e(TAG, "onGlobalCallback: Failed to load GRobotImpl");
        }
    }

    public static void showNativeView(int viewType, String content) {
        IGRobot impl = getImpl();
        if (impl != null) {
            impl.showNativeView(viewType, content);
        } else {
            Log.e(TAG, "showNativeView: Failed to load GRobotImpl");
        }
    }

    static {
        // Runs when the class initialises, before any static method, so the native
        // getStringFromRemote is backed by the loaded library.
        System.loadLibrary("grobot");
    }
}
