/*
 * Static entry points the game calls into the live SDK, each forwarding to the ESTPluginStarter
 * singleton after logging and, for several, gate checks. init comes first: it reads local
 * switches, fills ESTGameData, and packs the raw params, derived MSDK params and serialized
 * switches into one JSON for the starter. openCommunity, openPopWindow and firePlugin return false
 * when CallFilter blocks their name or an availability check fails. callGameFacade routes game
 * data to the stored engine caller and may restart the SDK. The crash-report helpers find a
 * reporting class by reflection.
 */
package com.tencent.estv.livesdk.gameproc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.tencent.estv.http.gson.JsonObject;
import com.tencent.estv.livesdk.gameproc.game_call_observer.IGameCallSubject;
import com.tencent.estv.livesdk.gameproc.gamecaller.IResult;
import com.tencent.estv.livesdk.service.ESTPluginStarter;
import com.tencent.estv.livesdk.utils.CallFilter;
import com.tencent.estv.livesdk.utils.ESTPluginTool;
import com.tencent.estv.ves.utils.GsonUtils;
import com.tencent.estv.ves.utils.L;
import com.tencent.estv.livesdk.utils.MSDKUtil;
import com.tencent.estv.ves.utils.StringUtils;
import com.tencent.estv.shadow.common.whitelist.LocalSwitchBean;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONObject;

public class ESTPluginManager {

    private static final String TAG = "livesdk_ESTPluginMgr";

    /**
     * 初始化LiveSdk接口
     *
     * @param context      上下文
     * @param routineParam 常规参数(包括常规I/O参数及局域网播放参数)
     */
    public static void init(final Context context, String routineParam, final int engineType) {
        // Read first because isSameProcess from this bean is passed to the starter and the bean
        // also feeds the MSDK parameter.
        LocalSwitchBean localSwitchBean = ESTPluginTool.readLocalSwitch(context, routineParam);
        Log.i(TAG, "origin method init, context: " + context + ", params: " + routineParam + ", engineType: " + engineType);
        Log.i(TAG, "init live_sdk_version: 10190203320");
        // Populates the shared ESTGameData, which callGameFacade and getGameCallSubject read
        // later.
        ESTGameData.getInstance().init(routineParam, engineType);
        // Three string properties: the untouched routine params under "init", the MSDK param, and
        // the switch bean serialized to JSON text.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("init", routineParam);
        jsonObject.addProperty("msdk_param", MSDKUtil.getMsdkParam(localSwitchBean));
        jsonObject.addProperty("local_switch", GsonUtils.toJson(localSwitchBean));

        ESTPluginStarter.getInstance().init(context, jsonObject.toString(), localSwitchBean.isSameProcess);
    }

    /**
     * 对外接口，用来获取点播列表
     */
    public static void getRoomList(String routineParam) {
        L.d(TAG, "method getRoomList params: " + routineParam);
        ESTPluginStarter.getInstance().getPlayList(routineParam);
    }

    /**
     * 对外接口，用来调起社区
     */
    public static boolean openCommunity(String param){
        L.d(TAG, "livesdk method openCommunity, url = "+param);

        // Checked before availability, so a filtered call returns false without querying the
        // starter.
        if (CallFilter.isFilter("ESTPluginManager.openCommunity")) {
            return false;
        }

        try{
            // Exceptions from the starter are logged and mapped to false here, whereas
            // openPopWindow has no catch and lets them propagate.
            if(available2()) {
                return ESTPluginStarter.getInstance().openCommunity(param);
            } else {
                return false;
            }
        }catch (Exception e){
            L.e(TAG, "openCommunity error: "+e.getMessage());
            return false;
        }
    }

    /**
     * 对外接口，用来开启弹窗。
     * @return 是否成功
     */
    public static boolean openPopWindow(){
        L.d(TAG, "method openPopWindow");

        if(CallFilter.isFilter("ESTPluginManager.openPopWindow")){
            return false;
        }

        if(available2()){
            return ESTPluginStarter.getInstance().openPopWindow();
        }else{
            return false;
        }
    }


    /**
     * 退出LiveSdk接口
     *
     * @param context      上下文
     * @param routineParam 常规参数(包括常规I/O参数及局域网播放参数)
     */
    public static boolean quitLiveSdk(Context context, String routineParam) {
        L.d(TAG, "method quitLiveSdk, context: " + context + ", params: " + routineParam);
        return ESTPluginStarter.getInstance().quitLiveSdk(routineParam);
    }

    @SuppressLint("DefaultLocale")
    public static boolean firePlugin(String productId, int startSource) {
        L.d(TAG, "method firePlugin, productId: " + productId + ", source: " + startSource);

        if (CallFilter.isFilter("ESTPluginManager.firePlugin")) {
            return false;
        }

        // 直播时必须判断available
        if (availableInner(productId)) {
            ESTPluginStarter.getInstance().firePlugin(productId, startSource);
            return true;
        } else {
            return false;
        }
    }

    public static void reportAtta(String elementId, String eventCode, String[] params){
        L.d(TAG, "method reportAtta, elementId: "+elementId+", eventCode: "+eventCode+", eventParams: "+ Arrays.toString(params));
        // Reports are dropped, not queued, while available2 is false.
        if(!available2()){
            L.e(TAG, "available2 is false");
            return;
        }
        // 兼容游戏内上报的 playback_failed，这里添加 box_ 前缀
        if("playback_failed".equals(eventCode)){
            eventCode = "box_" +eventCode;
            L.i(TAG, "reportAtta after modify. eventCode:" + eventCode);
        }
        ESTPluginStarter.getInstance().reportAtta(eventCode, elementId, params);
    }



    /**
     * 直播基础库-获取LiveSDK提供的功能集，返回json字符串
     *
     * @param productId 产品ID：联赛ID，项目ID，场次ID等
     */
    public static String available(String productId) {
        String result = ESTPluginStarter.getInstance().available(productId);
        L.d(TAG, "method available, productId: " + productId + ", return: " + result);
        return result;
    }


    /**
     * 直播基础库-获取LiveSDK提供的功能集
     * 返回true，代表有分会场直播流程，可以正常进入直播。接下来根据传入的参数进行相应参数检查。
     * 返回false，由调用方根据情况决定是否在分会场流程进入。例如，LBS校验。
     */
    public static boolean available2() {
        boolean available2 = ESTPluginStarter.getInstance().available2();
        L.d(TAG, "method available2, return: " + available2);
        return available2;
    }

    /**
     * Empty, null or unparsable JSON counts as unavailable. Otherwise only type "3" is
     * unavailable; optString turns a numeric 3 into "3" as well. For example, {"type":"3"} gives
     * false, while {"type":"1"} or {} gives true.
     */
    private static boolean availableInner(String productId) {
        String jsonString = available(productId);
        if(StringUtils.isNullOrEmpty(jsonString)){
            L.e(TAG, "availableInner fail. because json is invalid:" + jsonString);
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String typeStr = jsonObject.optString("type");
            boolean isAvailable = true;
            if("3".equals(typeStr)){
                isAvailable = false;
            }
            L.d(TAG, "availableInner typeValue: " + typeStr + ", isAvailable: " + isAvailable);
            return isAvailable;
        } catch (Exception e) {
            L.e(TAG, "availableInner fail json: "+jsonString+", msg: "+e.getMessage());
            return false;
        }
    }


    /**
     * 处理客户端游戏数据是否需要杀死LiveSDK进程，并重新启动的逻辑，重新初始化放入延迟中执行
     *
     * @param jsonParams json数据
     * @param result     结果回调
     */
    public static void callGameFacade(String jsonParams, final IResult result) {

        // With no caller set the data is skipped, but the restart check below still runs.
        if(ESTGameData.getInstance().gameCaller != null){
            ESTGameData.getInstance().gameCaller.call(jsonParams, result);
        }

        //延迟等待客户端处理完逻辑之后杀死LiveSDK进程，然后重新初始化
        if (ESTProcManager.isKillAndInitProc(jsonParams)) {
            ESTPluginStarter.getInstance().quitLiveSdk("");
            Delayer.doDelay(200, new Runnable() {
                public void run() {
                    ESTPluginStarter.getInstance().reInit(true);
                }
            });
        }
    }

    public static IGameCallSubject getGameCallSubject(){
        // instanceof is false for null, so this returns null both when init never set a caller and
        // when the caller lacks the observer interface.
        if(ESTGameData.getInstance().gameCaller instanceof IGameCallSubject){
            return (IGameCallSubject) ESTGameData.getInstance().gameCaller;
        }else{
            return null;
        }
    }



    /**
     * Probes class names in order and returns the first one found. The CrashSight name is tried
     * only when needCrashSight is true, then two Bugly names follow. Returns null when none is on
     * the classpath.
     */
    private static Class getCrashReport(boolean needCrashSight) {
        Class escClass = null;
        if (needCrashSight) {
            escClass = classForName("com.uqm.crashsight.crashreport.CrashReport");
        }
        if (escClass == null) {
            escClass = classForName("com.tencent.bugly.crashreport.CrashReport");
        }
        if (escClass == null) {
            escClass = classForName("com.tencent.bugly.msdk.crashreport.CrashReport");
        }
        return escClass;
    }

    /**
     * Only ClassNotFoundException is caught and turned into null; linkage or initializer errors
     * from Class.forName propagate.
     */
    private static Class classForName(String name) {
        Class cls = null;
        try {
            cls = Class.forName(name);
        } catch (ClassNotFoundException e) {
            L.d(TAG, e.getMessage());
        }
        return cls;
    }

    private static void invokeBuglySDK(Context context) {
        try {
            // Passing false means the CrashSight class is never tried from here.
            Class cls = getCrashReport(false);
            if (cls != null) {
                L.d(TAG, "CrashReport class is: " + cls);
                // Looks up a static initCrashReport(Context, String, boolean) and invokes it with
                // a null receiver; any reflection failure, including a missing method, is logged
                // at debug level and ignored.
                Method initMethod = cls.getDeclaredMethod("initCrashReport", Context.class, String.class, Boolean.TYPE);
                initMethod.invoke(null, context, "YOUR_BUGLY_APP_ID", true);
                L.d(TAG, "invokeBuglySDK success");
            }
        } catch (Exception e) {
            L.d(TAG, "invokeBuglySDK failed, error: " + e.getMessage());
        }
    }

}
