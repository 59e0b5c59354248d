/*
 * Serves the host's calls into the live SDK. init fills the shared InitData and runs InitStarter,
 * and the query methods read that data and InitState to answer. The launch methods start plugin
 * activities through Shadow. Replies to the game engine go out as JSON strings with a "type" code
 * through an ESTPluginGameCaller, which setHostCallback builds from the host callback and clears
 * on null. A lock-guarded isAlive flag, set by init and setHostCallback, makes most entries refuse
 * calls after the callback is cleared, unless the android_sync_lock_switch auth switch is off.
 * Every reader copies mGameCaller under the lock at the moment of use rather than keeping a
 * reference.
 */
package com.tencent.estv.livesdk.pluginproc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.box.trackLite.Track;
import com.tencent.estv.host.Shadow;
import com.tencent.estv.host.flowTaskLib.FlowTaskExecutor;
import com.tencent.estv.host.flowTaskLib.FlowTaskResult;
import com.tencent.estv.http.gson.JsonArray;
import com.tencent.estv.http.gson.JsonObject;
import com.tencent.estv.livesdk.IHostCallback;
import com.tencent.estv.livesdk.gameproc.InitChecker;
import com.tencent.estv.livesdk.pluginproc.flowtask.GetPlayListTask;
import com.tencent.estv.livesdk.utils.ESTUtil;
import com.tencent.estv.livesdk.utils.NetUtils;
import com.tencent.estv.shadow.common.whitelist.PluginDataHolder;
import com.tencent.tga.tlog.TLog;

/**
 * ESTV 插件执行器（执行 LiveHome 提供的接口的入口）
 */
public class ESTPluginExecutor {

    private static final String TAG = "livesdk_ESTPluginExec";

    /**
     * Created by setHostCallback and set to null when the host callback is cleared; every reader
     * copies it under lifecycleLock before using it.
     */
    private ESTPluginGameCaller mGameCaller;
    /** 生命周期锁：串联 setHostCallback(null) 与 callback 回调的发起者动态代理 */
    private final Object lifecycleLock = new Object();
    /** 调用活跃状态：setHostCallback(null) 时置 false，所有入口方法入口检查 */
    private volatile boolean isAlive = false;

    /**
     * Holds the process-wide executor; the instance is built when Holder is first initialised.
     */
    public static class Holder {

        public static final ESTPluginExecutor INSTANCE = new ESTPluginExecutor();
    }

    /**
     * Tells the game engine that init failed (type 3, data 0); nothing is sent when no caller is
     * bound.
     */
    private void initFailCallback() {
        JsonObject jData = new JsonObject();
        jData.addProperty("type", "3");
        jData.addProperty("data", "0");
        // The reference is copied under the lock so a concurrent setHostCallback(null) cannot swap
        // it between the null check and the call.
        final ESTPluginGameCaller currentCaller;
        synchronized (lifecycleLock) {
            currentCaller = mGameCaller;
        }
        if (currentCaller != null) {
            currentCaller.callGameEngine(jData.toString(), null);
        }
    }

    /**
     * Tells the game engine that init finished (type 3, data 1); in debug mode the available
     * product list is attached as productList.
     */
    private void initSuccessCallback() {
        JsonObject jData = new JsonObject();
        jData.addProperty("type", "3");
        jData.addProperty("data", "1");
        if (InitData.getInstance().localSwitch.Debug) {
            jData.add("productList", ESTUtil.getAvailableProductList());
        }
        final ESTPluginGameCaller currentCaller;
        synchronized (lifecycleLock) {
            currentCaller = mGameCaller;
        }
        if (currentCaller != null) {
            currentCaller.callGameEngine(jData.toString(), null);
        }
    }

    /** 统一生命周期判定：lockSwitch 总开关关闭时不拦截，返回 false；setHostCallback(null) 后返回 true */
    private boolean isServiceUsable(String methodName) {
        boolean alive;
        synchronized (lifecycleLock) {
            alive = isAlive;
        }
        // The lock switch is tested after alive is read, so with the switch off the result is
        // false whatever alive holds, and callers carry on.
        if (!ESTUtil.getSwitch(InitData.getInstance().authInfo, "android_sync_lock_switch")) {
            Log.e(TAG, "lockSwitch is closed, call api = " + methodName);
            return false;
        }
        if (!alive) {
            // 失活后所有 LiveHome 入口统一返回默认 false，不发起过程
            Log.e(TAG, "ignore call after unbind/destroy: " + methodName);
            // true means the caller must bail out; for example, after setHostCallback(null) with
            // the switch on, available answers type 3 and available2 answers false.
            return true;
        }
        return false;
    }

    /**
     * Returns JSON with type 1 when the product may be shown, otherwise type 3 with a message. The
     * checks run in order: alive, init finished, product tab switch, then anti-addiction, and the
     * first one that fails picks the message.
     */
    public String available(Context context, String product) {
        JsonObject jData = new JsonObject();

        //初始化整体防护：失活后 available 返回三态 type=3
        if (isServiceUsable("available")) {
            TLog.i(TAG, "method available ignore call after unbind/destroy");
            jData.addProperty("type", "3");
            jData.addProperty("data", "正在加载中，请稍后");
            return jData.toString();
        }

        //判断初始化是否完成
        if (!InitState.isInitialed()) {
            TLog.i(TAG, "method available, InitState: " + InitState.curState);
            jData.addProperty("type", "3"); //三态
            jData.addProperty("data", "正在加载中，请稍后");
            return jData.toString();
        }

        //判断开关
        if (!ESTUtil.getSwitch(InitData.getInstance().tabConfigBean, product)) {
            TLog.i(TAG, "method available, product close: " + product);
            jData.addProperty("type", "3");
            jData.addProperty("data", "暂未开放");
            return jData.toString();
        }

        //判断可用性
        if (ESTUtil.getSwitch(InitData.getInstance().authInfo, "anti_addiction_switch") && TextUtils.isEmpty(InitData.getInstance().initParamBean.adultType)) {
            TLog.i(TAG, "method available, adult invalid");
            jData.addProperty("type", "3");
            jData.addProperty("data", "您的游玩时间已达上限");
            return jData.toString();
        }

        jData.addProperty("type", "1");
        return jData.toString();
    }

    /**
     * Boolean form of available without the per-product tab switch; comparing curState directly is
     * the same test as isInitialed.
     */
    public boolean available2(Context context) {
        //初始化整体防护：失活后 available2 返回 false
        if (isServiceUsable("available2")) {
            return false;
        }
        //判断初始化是否完成
        if (InitState.curState != InitState.INITIALIZED) {
            TLog.i(TAG, "method available2, InitState: " + InitState.curState);
            return false;
        }

        //判断可用性
        if (ESTUtil.getSwitch(InitData.getInstance().authInfo, "anti_addiction_switch") && TextUtils.isEmpty(InitData.getInstance().initParamBean.adultType)) {
            TLog.i(TAG, "method available2, adult invalid");
            return false;
        }
        return true;
    }

    /**
     * Unlike available, this does not check InitState; it launches LiveHomeActivity from the
     * plugin zip, and launch failures are only logged.
     */
    @SuppressLint("DefaultLocale")
    public void firePlugin(Context context, String productId, int source) {
        if (isServiceUsable("firePlugin")) {
            return;
        }
        TLog.i(TAG, "method firePlugin, context: " + context + ", productId: " + productId + ", source: " + source);

        // productId is stored before the launch so that it is already in PluginDataHolder when the
        // plugin activity starts.
        PluginDataHolder.getInstance().productId = productId;

        Bundle bundle = new Bundle();
        // source travels to the activity in the bundle under KEY_SOURCE.
        bundle.putInt("KEY_SOURCE", source);

        try {
            //启动插件的条件
            Shadow.startActivity(context, InitData.getInstance().pluginZipFile,
                    "com.tencent.estv.activity.LiveHomeActivity", bundle);
        } catch (Throwable e) {
            Log.e(TAG, "firePlugin error: " + e.getMessage());
        }
    }

    /**
     * Marks the executor alive and loads the params. It then replies success at once if already
     * initialized, returns if an init is in flight (that init's callbacks will reply), and
     * otherwise starts InitStarter.
     */
    public void init(Context context, String data) {
        //恢复生命周期活跃状态（setHostCallback(null) 后可被重新进入推翻）
        synchronized (lifecycleLock) {
            isAlive = true;
        }
        // This runs before setParams overwrites initParamBean, because the comparison needs the
        // previous user's data; a new user forces a full re-init.
        if (InitChecker.isChangeUser(data, InitData.getInstance().initParamBean)) {
            Log.w(TAG, "user changed. so reset curState to UNINITIALIZED");
            InitState.curState = InitState.UNINITIALIZED;
        }
        InitData.getInstance().setParams(context, data);
        TLog.i(TAG, "method init, context: " + context + ", params: " + data);
        TLog.i(TAG, "init initParamBean: " + InitData.getInstance().initParamBean);
        TLog.i(TAG, "init localSwitch: " + InitData.getInstance().localSwitch);

        if (InitState.curState == InitState.INITIALIZED) {
            TLog.i(TAG, "EstProc already initialized");
            initSuccessCallback();
            return;
        }
        if (InitState.curState == InitState.INITIALIZING) {
            TLog.i(TAG, "EstProc is initializing");
            return;
        }

        // Start time for the duration reported in the box_tv_initial event.
        long begin = System.currentTimeMillis();
        InitStarter.start(context, new FlowTaskResult<InitData>() {
            @Override
            public void onResult(InitData data) {
                // The final state is set here and in onError, so a failed init goes back to
                // UNINITIALIZED and the next init call tries again.
                InitState.curState = InitState.INITIALIZED;
                ESTUtil.debugToast(context, "初始化成功");
                Track.getInstance().event("box_tv_initial",
                        Track.getInstance().buildAdditionParamsMap("0", (System.currentTimeMillis() - begin) + ""));

                initSuccessCallback();
            }

            @Override
            public void onError(String msg) {
                InitState.curState = InitState.UNINITIALIZED;
                ESTUtil.debugToast(context, "初始化失败");
                Track.getInstance().event("box_tv_initial",
                        Track.getInstance().buildAdditionParamsMap("-1", (System.currentTimeMillis() - begin) + "", "-1"));
                initFailCallback();
            }
        });
    }

    /**
     * Runs GetPlayListTask on the shared InitData and replies with type 9. The data is
     * playListInfo as a string, or {"room_list":[]} when playListInfo is null or the task fails,
     * so the game always gets a room_list shape.
     */
    public void getPlayList(Context context, String data) {
        // 失活后不发起拉流边界查询
        if (isServiceUsable("getPlayList")) {
            return;
        }
        try {
            FlowTaskExecutor
                    .create(InitData.getInstance())
                    .addFlow(new GetPlayListTask(context))
                    .execute(new FlowTaskResult<InitData>() {
                        @Override
                        public void onResult(InitData data) {
                            Log.i(TAG, "getPlayList success, data: " + data);
                            ESTUtil.debugToast(context, "获取直播房间信息成功");
                            JsonObject jData = new JsonObject();
                            jData.addProperty("type", "9");
                            try {
                                if (data.playListInfo != null) {
                                    jData.addProperty("data", data.playListInfo.toString());
                                } else {
                                    JsonArray room_list = new JsonArray();
                                    JsonObject jsonObject = new JsonObject();
                                    jsonObject.add("room_list", room_list);
                                    jData.addProperty("data", jsonObject.toString());
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "getPlayList onResult : " + e.getMessage());
                            }

                            // 动态取 mGameCaller，不回调旧引用
                            final ESTPluginGameCaller currentCaller;
                            synchronized (lifecycleLock) {
                                currentCaller = mGameCaller;
                            }
                            try {
                                currentCaller.callGameEngine(jData.toString(), null);
                            } catch (Throwable e) {
                                Log.e(TAG, "getPlayList dispatch error: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            ESTUtil.debugToast(context, "获取直播房间信息失败");
                            JsonObject jData = new JsonObject();
                            jData.addProperty("type", "9");
                            try {
                                JsonArray room_list = new JsonArray();
                                JsonObject jsonObject = new JsonObject();
                                jsonObject.add("room_list", room_list);
                                jData.addProperty("data", jsonObject.toString());
                            } catch (Exception e) {
                                Log.e(TAG, "getPlayList onError : " + e.getMessage());
                            }

                            // 动态取 mGameCaller，不回调旧引用
                            final ESTPluginGameCaller currentCaller;
                            synchronized (lifecycleLock) {
                                currentCaller = mGameCaller;
                            }
                            try {
                                currentCaller.callGameEngine(jData.toString(), null);
                            } catch (Throwable e) {
                                Log.e(TAG, "getPlayList dispatch error: " + e.getMessage());
                            }
                        }
                    });

        } catch (Exception e) {
            Log.e(TAG, "method getAnchorBusList err, message: " + e.getMessage());
        }
    }

    /**
     * Returns true only if the popup activity launch did not throw. It needs popup_win_switch on,
     * a loaded popupWinCfg, a network connection and no active popup cooldown, checked in that
     * order.
     */
    public boolean openPopWindow(Context context) {
        //失活后 openPopWindow 返回 false
        if (isServiceUsable("openPopWindow")) {
            return false;
        }
        TLog.i(TAG, "method openPopWindow");
        if (!ESTUtil.getSwitch(InitData.getInstance().authInfo, "popup_win_switch")) {
            TLog.i(TAG, "method available, popup_win_switch is close");
            return false;
        }

        if (InitData.getInstance().popupWinCfg == null) {
            TLog.i(TAG, "method available, popup config is empty");
            return false;
        }

        if (!NetUtils.isNetworkConnected(context)) {
            TLog.i(TAG, "method available, no network");
            return false;
        }

        if (ESTUtil.inPopupWinCD(context)) {
            TLog.i(TAG, "method available, inPopupWinCD");
            return false;
        }

        try {
            //启动插件的条件
            Shadow.startActivity(context, InitData.getInstance().pluginZipFile,
                    "com.tencent.estv.activity.LivePopActivity", null);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "openPopWindow error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Always returns false without checking any state; the URL is only logged.
     */
    public boolean openCommunity(Context context, String communityUrl) {
        TLog.i(TAG, "method openCommunity always false, url = " + communityUrl);

        return false;
    }

    /**
     * Kills the current process whatever s holds; s is only logged.
     */
    public boolean quitLive(String s) {
        //失活后 quitLive 返回 false
        if (isServiceUsable("quitLive")) {
            return false;
        }
        TLog.i(TAG, "method quitLive, params = " + s);
        //默认杀自己进程
        android.os.Process.killProcess(android.os.Process.myPid());
        return true;
    }

    /**
     * Forwards a tracking event with actionName as the event and moduleName as the module; the
     * event is dropped until init has completed.
     */
    public void reportAtta(String moduleName, String actionName, String[] data) {
        if (isServiceUsable("reportAtta")) {
            return;
        }
        if (!InitState.isInitialed()) {
            TLog.e(TAG, "method reportAtta, InitState：" + InitState.curState);
            return;
        }
        //atta 上报
        Track.getInstance().event(actionName, moduleName, "", "", Track.getInstance().buildAdditionParamsMap(data));
    }

    /**
     * The game's answer to a plugin call, handed to the callback waiting under callbackId.
     */
    public void invokeCallback(String callbackId, int callbackCode, String callbackData) {
        if (isServiceUsable("invokeCallback")) {
            return;
        }
        // The reply is dropped without a log when no caller is bound.
        final ESTPluginGameCaller currentCaller;
        synchronized (lifecycleLock) {
            currentCaller = mGameCaller;
        }
        if (currentCaller != null) {
            currentCaller.callback(callbackId, callbackCode, callbackData);
        }
    }

    /**
     * A non-null callback is wrapped in an ESTGameCallback inside a fresh ESTPluginGameCaller,
     * replacing any earlier caller. Everything runs under lifecycleLock, so readers see the flag
     * and the caller change together.
     */
    public void setHostCallback(IHostCallback iHostCallback) {
        TLog.i(TAG, "setHostCallback");
        synchronized (lifecycleLock) {
            if (iHostCallback == null) {
                //关闭：统一失活出口三件事 —— 置 false + 置空 mGameCaller + 清空 PluginDataHolder 静态引用
                isAlive = false;
                mGameCaller = null;
                try {
                    PluginDataHolder.getInstance().setGameCaller(null);
                } catch (Throwable e) {
                    Log.w(TAG, "clear GameCaller error: " + e.getMessage());
                }
                return;
            }
            //初始化或重新赋值：恢复活跃，PluginDataHolder.gameCaller 与 mGameCaller 指向同一个代理实例
            isAlive = true;
            mGameCaller = new ESTPluginGameCaller(new ESTGameCallback(iHostCallback));
            PluginDataHolder.getInstance().setGameCaller(mGameCaller);
        }
    }
}
