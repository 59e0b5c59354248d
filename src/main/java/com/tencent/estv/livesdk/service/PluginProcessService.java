/*
 * Runs a bound Android service that exposes an IPluginController binder and forwards each host
 * call to the ESTPluginExecutor singleton, passing the application context where the executor
 * needs one. Every binder method first checks two volatile lifecycle flags through
 * isServiceUsable. Every executor call is wrapped so that any Throwable is logged and turned into
 * a fallback result instead of crossing the binder. The lifecycle callbacks write those flags
 * under lifecycleLock: onCreate, onBind and onRebind enable calls, onUnbind disables them, and
 * onDestroy disables them for good. onUnbind and onDestroy also clear the host callback held by
 * the executor.
 */
package com.tencent.estv.livesdk.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.tencent.estv.http.gson.JsonObject;
import com.tencent.estv.livesdk.IHostCallback;
import com.tencent.estv.livesdk.IPluginController;
import com.tencent.estv.livesdk.pluginproc.ESTPluginExecutor;

public class PluginProcessService extends Service {

    private final static String TAG = "livesdk_PPS";
    /**
     * Serializes the lifecycle callbacks' writes to the two flags; the binder methods read the
     * flags without taking this lock and rely on volatile for visibility.
     */
    private final Object lifecycleLock = new Object();
    /**
     * Set by onCreate, onBind and onRebind, and cleared by onUnbind and onDestroy; binder calls
     * are served only while it is true.
     */
    private volatile boolean isAlive = false;
    /**
     * Once onDestroy sets it, only onCreate clears it, so it keeps rejecting calls even if a later
     * rebind sets isAlive again.
     */
    private volatile boolean isDestroyed = false;

    /**
     * Shared gate for the binder methods. It returns false and logs the method name and both flags
     * when the service is destroyed or has no active bind. quitLive runs it inside its try block,
     * and the other methods run it before theirs.
     */
    private boolean isServiceUsable(String methodName) {
        if (isDestroyed || !isAlive) {
            Log.e(TAG, "ignore call after unbind/destroy: " + methodName
                    + ", isAlive=" + isAlive + ", isDestroyed=" + isDestroyed);
            return false;
        }
        return true;
    }

    /**
     * Binder returned from onBind; its methods run on binder threads, so they can overlap with
     * each other and with the lifecycle callbacks, which is why both flags are volatile.
     */
    private final IPluginController.Stub mStub = new IPluginController.Stub() {
        @Override
        public String available(String authInfo) {
            Log.d(TAG, "available");
            if (!isServiceUsable("available")) {
                Log.e(TAG, "method available ignore call after unbind/destroy");
                // A rejected call returns a JSON object with type "3" and a fixed message in data,
                // the same shape the catch block below builds, so the host gets one reply format
                // for both failures.
                JsonObject object = new JsonObject();
                object.addProperty("type", "3");
                object.addProperty("data", "\u6b63\u5728\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u540e");
                return object.toString();
            }
            try {
                // On success the executor's string goes back to the host unchanged.
                return ESTPluginExecutor.Holder.INSTANCE.available(PluginProcessService.this.getApplicationContext(), authInfo);
            } catch (Throwable e) {
                Log.e(TAG, "available error: " + e.getMessage());
                JsonObject object = new JsonObject();
                object.addProperty("type", "3");
                object.addProperty("data", "\u6b63\u5728\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u540e");
                return object.toString();
            }
        }

        @Override
        public boolean available2() {
            Log.d(TAG, "available2");
            if (!isServiceUsable("available2")) {
                Log.e(TAG, "isServiceUsable is false in available2");
                return false;
            }
            try {
                return ESTPluginExecutor.Holder.INSTANCE.available2(PluginProcessService.this.getApplicationContext());
            } catch (Throwable e) {
                Log.e(TAG, "available2 error: " + e.getMessage());
                return false;
            }
        }

        @Override
        public void firePlugin(String fireData, int fromType) {
            // 宿主 -》 插件
            Log.d(TAG, "firePlugin");
            if (!isServiceUsable("firePlugin")) {
                Log.e(TAG, "isServiceUsable is false in firePlugin");
                return;
            }
            try {
                ESTPluginExecutor.Holder.INSTANCE.firePlugin(PluginProcessService.this.getApplicationContext(), fireData, fromType);
            } catch (Throwable e) {
                Log.e(TAG, "firePlugin error: " + e.getMessage());
            }
        }

        @Override
        public void getPlayList(String initData) {
            Log.d(TAG, "getPlayList");
            if (!isServiceUsable("getPlayList")) {
                Log.e(TAG, "isServiceUsable is false in getPlayList");
                return;
            }
            try {
                ESTPluginExecutor.Holder.INSTANCE.getPlayList(PluginProcessService.this.getApplicationContext(), initData);
            } catch (Throwable e) {
                Log.e(TAG, "getPlayList error: " + e.getMessage());
            }
        }

        @Override
        public void init(String initData) {
            Log.d(TAG, "init");
            if (!isServiceUsable("init")) {
                Log.e(TAG, "isServiceUsable is false in init");
                return;
            }
            try {
                ESTPluginExecutor.Holder.INSTANCE.init(PluginProcessService.this.getApplicationContext(), initData);
            } catch (Throwable e) {
                Log.e(TAG, "init error: " + e.getMessage());
            }
        }

        @Override
        public void invokeCallback(String callbackId, int callbackCode, String callbackData) {
            Log.d(TAG, "invokeCallback");
            if (!isServiceUsable("invokeCallback")) {
                Log.e(TAG, "isServiceUsable is false in invokeCallback");
                return;
            }
            try {
                ESTPluginExecutor.Holder.INSTANCE.invokeCallback(callbackId, callbackCode, callbackData);
            } catch (Throwable e) {
                Log.e(TAG, "invokeCallback error: " + e.getMessage());
            }
        }

        @Override
        public boolean openCommunity(String openCommunityData) {
            Log.d(TAG, "openCommunity");
            if (!isServiceUsable("openCommunity")) {
                Log.e(TAG, "isServiceUsable is false in openCommunity");
                return false;
            }
            try {
                return ESTPluginExecutor.Holder.INSTANCE.openCommunity(PluginProcessService.this.getApplicationContext(), openCommunityData);
            } catch (Throwable e) {
                Log.e(TAG, "openCommunity error: " + e.getMessage());
            }
            // Reached only when the executor threw; a gate rejection has already returned false
            // above.
            return false;
        }

        @Override
        public boolean openPopWindow() {
            Log.d(TAG, "openPopWindow");
            if (!isServiceUsable("openPopWindow")) {
                Log.e(TAG, "isServiceUsable is false in openPopWindow");
                return false;
            }
            try {
                return ESTPluginExecutor.Holder.INSTANCE.openPopWindow(PluginProcessService.this.getApplicationContext());
            } catch (Throwable e) {
                Log.e(TAG, "openPopWindow error: " + e.getMessage());
                return false;
            }
        }

        @Override
        public boolean quitLive(String authInfo) {
            Log.d(TAG, "quitLive");
            try {
                if (!isServiceUsable("quitLive")) {
                    Log.e(TAG, "isServiceUsable is false in quitLive");
                    return false;
                }
                // stopSelf is requested before the executor quits. Android does not destroy a
                // service while clients remain bound, so onDestroy follows the host's unbind
                // rather than this call.
                stopSelf();
                return ESTPluginExecutor.Holder.INSTANCE.quitLive(authInfo);
            } catch (Throwable e) {
                Log.e(TAG, "quitLive error : " + e.getMessage());
                return false;
            }
        }

        @Override
        public void reportAtta(String pageName, String eventName, String[] strings) {
            Log.d(TAG, "reportAtta");
            if (!isServiceUsable("reportAtta")) {
                Log.e(TAG, "isServiceUsable is false in reportAtta");
                return;
            }
            try {
                ESTPluginExecutor.Holder.INSTANCE.reportAtta(pageName, eventName, strings);
            } catch (Throwable e) {
                Log.e(TAG, "reportAtta error: " + e.getMessage());
            }
        }

        @Override
        public void setHostCallback(IHostCallback callback) {
            Log.d(TAG, "setHostCallback");
            if (!isServiceUsable("setHostCallback")) {
                Log.e(TAG, "isServiceUsable is false in setHostCallback");
                return;
            }
            try {
                // The executor keeps this callback until onUnbind or onDestroy replaces it with
                // null.
                ESTPluginExecutor.Holder.INSTANCE.setHostCallback(callback);
            } catch (Throwable e) {
                Log.e(TAG, "setHostCallback error: " + e.getMessage());
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // onUnbind returns true, so a later bind to the still-running service comes through
        // onRebind, which re-enables calls that onUnbind turned off; this path enables them here.
        synchronized (lifecycleLock) {
            isAlive = true;
        }
        return mStub;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        synchronized (lifecycleLock) {
            // Resets both flags for a fresh instance; this is the only place isDestroyed is
            // cleared.
            isAlive = true;
            isDestroyed = false;
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        synchronized (lifecycleLock) {
            // The flags are cleared before the callback is dropped, so a binder call that arrives
            // in between is rejected rather than reaching the executor with a null host callback.
            isAlive = false;
            isDestroyed = true;
        }
        try {
            ESTPluginExecutor.Holder.INSTANCE.setHostCallback(null);
        } catch (Throwable e) {
            Log.w(TAG, "clear host callback onDestroy error: " + e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * onLowMemory, onTaskRemoved and onTrimMemory only log and defer to the base class; the
     * service holds nothing of its own to release.
     */
    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
        synchronized (lifecycleLock) {
            isAlive = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        return START_NOT_STICKY;//START_STICKY 当服务因资源不足而被系统杀死时，系统会尝试重新创建该服务，但不会保留其传递的 Intent；START_NOT_STICKY 当服务被系统杀死时，系统不会尝试重新创建该服务
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory");
        super.onTrimMemory(level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        synchronized (lifecycleLock) {
            isAlive = false;
        }
        try {
            // Drops the callback the unbound host registered; after a rebind it stays null until
            // the host calls setHostCallback again.
            ESTPluginExecutor.Holder.INSTANCE.setHostCallback(null);
        } catch (Throwable e) {
            Log.w(TAG, "clear host callback onUnbind error: " + e.getMessage());
        }
        super.onUnbind(intent);
        return true;
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        Log.d(TAG, "startForegroundService");
        return super.startForegroundService(service);
    }

    @Override
    public boolean stopService(Intent name) {
        Log.d(TAG, "stopService");
        return super.stopService(name);
    }

}
