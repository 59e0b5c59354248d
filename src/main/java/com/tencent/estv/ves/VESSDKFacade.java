/*
 * Entry point the game calls into. init stores the game's parameters, resets state when the user
 * changes, and passes a JSON bundle of init, MSDK and local-switch data to InitStarter. Its
 * success or failure reaches the game as a type "3" JSON message through the game caller and
 * AndroidCaller. available reads the shared InitState and InitData, so it answers type "1" only
 * after an init has succeeded. openCommunity launches a plugin activity through Shadow, using the
 * plugin zip held in InitData.
 */
package com.tencent.estv.ves;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.box.trackLite.Track;
import com.tencent.estv.ves.host.Shadow;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskResult;
import com.tencent.estv.ves.http.gson.JsonObject;
import com.tencent.estv.ves.manager.BroadcastingState;
import com.tencent.estv.ves.manager.ESTGameData;
import com.tencent.estv.ves.manager.InitData;
import com.tencent.estv.ves.manager.InitStarter;
import com.tencent.estv.ves.manager.InitState;
import com.tencent.estv.ves.manager.gamecaller.AndroidCaller;
import com.tencent.estv.ves.shadow.common.IResult;
import com.tencent.estv.ves.shadow.common.LocalSwitchBean;
import com.tencent.estv.ves.shadow.common.PluginDataHolder;
import com.tencent.estv.ves.utils.ESTPluginTool;
import com.tencent.estv.ves.utils.ESTUtil;
import com.tencent.estv.ves.utils.ForegroundCheck;
import com.tencent.estv.ves.utils.GsonUtils;
import com.tencent.estv.ves.utils.InitChecker;
import com.tencent.estv.ves.utils.MSDKGetInSDKUtil;

import java.lang.ref.WeakReference;

/**
 * 名称: VESSDKFacade
 * <p>
 * 描述: VESSDK门面
 */
public class VESSDKFacade {

    private static final String TAG = "vessdk_VESSDKFacade";
    // 这里存弱引用，避免引用的Activity不能释放对应资源
    public static WeakReference<Activity> activityWr;
    /**
     * Sent as the "data" field of the type "3" init message: "0" from initFailCallback, "1" from
     * initSuccessCallback.
     */
    private static final String INIT_STATUS_FAILED_CALLBACK = "0";
    private static final String INIT_STATUS_SUCC_CALLBACK = "1";


    /**
     * 检测当前vessdk是否可用
     *
     * @return JsonObject字符串 { "type": 回调类型, "data": 回调数据 }
     * type's value:
     * 1.可用                     => 1
     * 3.不可用（未初始化或防沉迷） => 3，data为提示文案
     */
    public static String available(String param) {
        // Checks run in order: not initialized first, then anti-addiction. A call that passes both
        // gets {"type":"1"} with no data field.
        Log.d(TAG, "method available, InitState：" + InitState.curState);
        JsonObject result = new JsonObject();
        if (!InitState.isInitialed()) {
            Log.i(TAG, "method available, InitState: " + InitState.curState);
            // 初始化状态回调
            result.addProperty("type", "3");
            result.addProperty("data", "暂未开放");
            return result.toString();
        }
        boolean isAntiAddiction = ESTUtil.getSwitch(InitData.getInstance().authInfo, "anti_addiction_switch");
        // TextUtils.isEmpty treats null and "" alike. A missing adultType blocks play only while
        // anti_addiction_switch in authInfo is on.
        if (isAntiAddiction && TextUtils.isEmpty(InitData.getInstance().initParamBean.adultType)) {
            // 防沉迷
            Log.i(TAG, "method available, adult invalid");
            result.addProperty("type", "3");
            result.addProperty("data", "您的游玩时间已达上限");
            return result.toString();
        }
        // 可用
        result.addProperty("type", "1");
        Log.d(TAG, "method available, result：" + result);
        return result.toString();
    }

    public static Activity getUEGameActivity() {
        // Looks up the game class by name and invokes its static getActivity with a null receiver.
        // A missing class or method, an exception inside the call, or a non-Activity result all
        // end in null, so callers must check.
        try {
            // 获取UE游戏类
            Class gameClass = Class.forName("com.evrivel.ue4.GameActivity");
            // 调用UE游戏类静态方法
            Object newObj = gameClass.getDeclaredMethod("getActivity").invoke(null);
            if (newObj instanceof Activity) {
                return (Activity) newObj;
            } else {
                Log.e(TAG, "getGameActivity error, instance is not Activity");
            }
        } catch (Exception ex) {
            Log.e(TAG, "getGameActivity error, msg = " + ex.getMessage());
        }
        return null;
    }

    /**
     * Sends the success message at once when already initialized and returns silently while an
     * init is running. Otherwise it starts InitStarter, whose onError or onResult sets the state
     * and notifies the game.
     */
    public static void init(final Context context, final String params, int type) {
        Log.i(TAG, String.format("method init ,Context = %s, params = %s", context, params));
        Log.i(TAG, "init ves_sdk_version:10190203320");
        // 判断账户是否切换, 如果切换，则重置初始化状态
        if (InitChecker.isChangeUser(params, ESTGameData.getInstance().initParam)) {
            // ESTGameData.init below replaces the initParam that the check above compared against,
            // so the check must come first. The reset forces a new init even after an earlier
            // success.
            InitState.curState = InitState.UNINITIALIZED;
        }
        // Runs on every call, so the latest params and type are stored even when the init itself
        // is skipped below.
        ESTGameData.getInstance().init(params, type);

        // 当前已经初始化, 不重复初始化
        if (InitState.curState == InitState.INITIALIZED) {
            Log.d(TAG, "sdk already initialized");
            // Each repeat call after success sends the success message to the game again.
            initSuccessCallback();
            return;
        }
        // 当前正在初始化中, 不重复初始化
        if (InitState.curState == InitState.INITIALIZING) {
            Log.d(TAG, "sdk initializing");
            // Sends no message here; the game is notified when the running start reports onError
            // or onResult.
            return;
        }

        // The same local switch feeds both the MSDK parameter and the serialized local_switch
        // entry.
        LocalSwitchBean localSwitchBean = ESTPluginTool.readLocalSwitch(context, params);
        //初始化上报统计参数
        final long startTime = System.currentTimeMillis();
        //开启vess sdk初始化任务
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("init", params);
        jsonObject.addProperty("msdk_param", MSDKGetInSDKUtil.getMsdkParam(localSwitchBean));
        jsonObject.addProperty("local_switch", GsonUtils.toJson(localSwitchBean));
        // InitData receives {"init":params,"msdk_param":...,"local_switch":...} as a string before
        // InitStarter.start is called.
        InitData.getInstance().setParams(jsonObject.toString());
        InitStarter.start(context, new FlowTaskResult<InitData>() {
            // Resetting to UNINITIALIZED lets a later init call start over. The track event
            // records status "-1" and the elapsed milliseconds: a start at 1000 that fails at 1350
            // reports "350".
            @Override
            public void onError(int errorCode, String errorMessage) {
                // 设置未初始化状态
                InitState.curState = InitState.UNINITIALIZED;
                ESTUtil.debugToast(context, "初始化失败, code = " + errorCode + ", msg = " + errorMessage);
                // 事件上报，耗时分析
                Track.getInstance().event("box_tv_initial", Track.getInstance().buildAdditionParamsMap("-1",
                        System.currentTimeMillis() - startTime + "", "-1"));
                // 初始化失败回调
                initFailCallback(errorCode, errorMessage);
            }

            // Marks the SDK initialized and broadcasting as not started. It then shares the game
            // caller with the plugin side through PluginDataHolder before the game is notified.
            @Override
            public void onResult(InitData initData) {
                // 设置已初始化状态
                InitState.curState = InitState.INITIALIZED;
                PluginDataHolder.getInstance().broadcastingState = BroadcastingState.UNBROADCASTED;
                ESTUtil.debugToast(context, "初始化成功");
                // 事件上报，耗时分析
                Track.getInstance().event("box_tv_initial", Track.getInstance().buildAdditionParamsMap("0",
                        System.currentTimeMillis() - startTime + ""));
                // 注册游戏调用函数
                PluginDataHolder.getInstance().gameCaller = ESTGameData.getInstance().gameCaller;
                // The game's activity is started now (ForegroundCheck counts it): from here on the
                // plugin hears the game going to the background and back. Registered once, however
                // often init succeeds.
                Application application = (Application) context.getApplicationContext();
                ForegroundCheck.getInstance().unInit(application);
                ForegroundCheck.getInstance().init(application);

                // A non-Activity context leaves activityWr with whatever it held before, possibly
                // null.
                if (context instanceof Activity) {
                    activityWr = new WeakReference<>((Activity) context);
                } else {
                    Log.e(TAG, "context is not Activity!");
                }

                // 初始化完成回调
                initSuccessCallback();
            }

        });
    }

    /**
     * Builds {"type":"3","data":"0","msg":...}, where msg is a nested JSON object serialized to
     * text; error code 5 becomes errorCode "5". Both receivers get the same string, but only when
     * the game caller is set; if it is null, nothing is sent. Exceptions are logged and not
     * rethrown.
     */
    private static void initFailCallback(int errorCode, String errorMsg) {
        try {
            JsonObject result = new JsonObject();
            result.addProperty("type", "3");
            result.addProperty("data", INIT_STATUS_FAILED_CALLBACK);
            JsonObject msgObject = new JsonObject();
            msgObject.addProperty("errorCode", errorCode + "");
            msgObject.addProperty("errorMsg", errorMsg);
            result.addProperty("msg", msgObject.toString());
            if (ESTGameData.getInstance().gameCaller != null) {
                // The replies are only logged and change no state.
                ESTGameData.getInstance().gameCaller.call(result.toString(), new IResult() {
                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        Log.e(TAG, "gameCaller initFailCallback IResult error, errorCode = " + errorCode + ", errorMessage = " + errorMessage + ", errorDetails = " + errorDetails);
                    }

                    @Override
                    public void success(int status, String response) {
                        Log.d(TAG, "gameCaller initFailCallback IResult success, status = " + status + ", result = " + response);
                    }

                });
                // 同时通知AndroidCaller
                AndroidCaller.getInstance().call(result.toString(), new IResult() {
                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        Log.e(TAG, "AndroidCaller initFailCallback IResult error, errorCode = " + errorCode + ", errorMessage = " + errorMessage + ", errorDetails = " + errorDetails);
                    }

                    @Override
                    public void success(int status, String response) {
                        Log.d(TAG, "AndroidCaller initFailCallback IResult success, status = " + status + ", result = " + response);
                    }

                });
            }
        } catch (Exception e) {
            Log.e(TAG, "initFailCallback error : " + e.getMessage());
        }
    }

    /**
     * Delivers the message the same way as initFailCallback, with data "1" and a plain-text msg.
     * AndroidCaller is reached only inside the gameCaller null check.
     */
    private static void initSuccessCallback() {
        try {
            JsonObject result = new JsonObject();
            result.addProperty("type", "3");
            result.addProperty("data", INIT_STATUS_SUCC_CALLBACK);
            result.addProperty("msg", "初始化成功");
            if (ESTGameData.getInstance().gameCaller != null) {
                ESTGameData.getInstance().gameCaller.call(result.toString(), new IResult() {
                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        Log.e(TAG, "gameCaller initSuccessCallback IResult error, errorCode = " + errorCode + ", errorMessage = " + errorMessage + ", errorDetails = " + errorDetails);

                    }

                    @Override
                    public void success(int status, String response) {
                        Log.d(TAG, "gameCaller initSuccessCallback IResult success, status = " + status + ", result = " + response);
                    }

                });
                // 同时通知AndroidCaller
                AndroidCaller.getInstance().call(result.toString(), new IResult() {
                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        Log.e(TAG, "AndroidCaller initSuccessCallback IResult error, errorCode = " + errorCode + ", errorMessage = " + errorMessage + ", errorDetails = " + errorDetails);
                    }

                    @Override
                    public void success(int status, String response) {
                        Log.d(TAG, "AndroidCaller initSuccessCallback IResult success, status = " + status + ", result = " + response);
                    }

                });
            }
        } catch (Exception e) {
            Log.e(TAG, "initSuccessCallback error : " + e.getMessage());
        }
    }

    /**
     * 打开社区界面
     *
     * @param context
     * @param url     社区url
     * @return 是否成功启动
     */
    public static boolean openCommunity(Context context, String url) {
        // A return of true means only that Shadow.startActivity returned without throwing. A null
        // pluginZipFile makes getAbsolutePath throw there, which lands in the catch and returns
        // false.
        Log.i(TAG, "method openCommunity, url = " + url);
        try {
            PluginDataHolder.getInstance().productId = "";
            Bundle args = new Bundle();
            // The url reaches the plugin under KEY_OPEN_URL, inside the KEY_EXTRAS bundle that
            // Shadow.startActivity nests it in.
            args.putString("KEY_OPEN_URL", url);
            Shadow.startActivity(context,
                    InitData.getInstance().pluginZipFile,
                    "com.tencent.estv.activity.ESTVHomeTransparentActivity",
                    args);
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "method openCommunity err, message = " + ex.getMessage());
            return false;
        }
    }
}
