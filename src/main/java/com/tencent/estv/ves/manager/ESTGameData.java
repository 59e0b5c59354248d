/*
 * Holds one process-wide copy of the game's init parameters and the caller used to reach the game
 * engine. init parses the same JSON string twice, first into an InitParamBean of string fields and
 * then to read engine-specific settings and build the matching IGameCaller. Both fields are public
 * and are overwritten on each successful init call. Errors are caught and printed, never thrown to
 * the caller.
 */
package com.tencent.estv.ves.manager;

import com.tencent.estv.ves.manager.gamecaller.AndroidCaller;
import com.tencent.estv.ves.manager.gamecaller.CocosCreatorGameCaller;
import com.tencent.estv.ves.manager.gamecaller.CocosGameCaller;
import com.tencent.estv.ves.manager.gamecaller.UE4GameCaller;
import com.tencent.estv.ves.manager.gamecaller.UnityGameCaller;
import com.tencent.estv.ves.shadow.common.IGameCaller;
import com.tencent.estv.ves.shadow.common.InitParamBean;

import org.json.JSONException;
import org.json.JSONObject;

public class ESTGameData {
    /**
     * Replaced only when the JSON parses; absent keys become empty strings through optString.
     */
    public InitParamBean initParam;
    /**
     * Left unchanged when gameEngineParam is outside 1 to 5 or the JSON fails to parse.
     */
    public IGameCaller gameCaller;

    public static ESTGameData getInstance() {
        return Holder.INSTANCE;
    }

    private ESTGameData() {

    }

    /**
     * The Holder class is initialized on the first getInstance call, and that creates the single
     * instance exactly once.
     */
    private static class Holder {
        private static final ESTGameData INSTANCE = new ESTGameData();
    }

    /**
     * 解析初始化参数，并按游戏引擎类型创建游戏调用器
     *
     * @param initParams      json字符串形式的初始化参数
     * @param gameEngineParam 游戏引擎类型：
     * 1:Unity，2:UE4，3:Android native，4:Cocos，5:Cocos Creator
     */
    public void init(String initParams, int gameEngineParam) {

        try {
            // Runs first and catches its own errors. A string that does not parse leaves initParam
            // as it was, then makes the next line throw into the outer catch, so gameCaller is
            // also left unchanged.
            initConstructorParams(initParams);
            JSONObject jsonObject = new JSONObject(initParams);
            if (gameEngineParam == 1) {
                // Unity needs the target object name and method name; missing keys give empty
                // strings.
                String gameCallObjName = jsonObject.optString("gameCallObjName");
                String gameCallObjMethod = jsonObject.optString("gameCallObjMethod");
                gameCaller = new UnityGameCaller(gameCallObjName, gameCallObjMethod);
            } else if (gameEngineParam == 2) {
                // optInt yields 0 when clientType is absent; the same holds for the Cocos
                // branches.
                int clientType = jsonObject.optInt("clientType");
                gameCaller = new UE4GameCaller(clientType);
            } else if (gameEngineParam == 4) {
                int clientType = jsonObject.optInt("clientType");
                gameCaller = new CocosGameCaller(clientType);
            } else if (gameEngineParam == 5) {
                int clientType = jsonObject.optInt("clientType");
                gameCaller = new CocosCreatorGameCaller(clientType);
            } else if (gameEngineParam == 3) { // android 原生
                // Native Android reuses the AndroidCaller singleton rather than building a new
                // caller.
                gameCaller = AndroidCaller.getInstance();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initConstructorParams(String initParams) {
        try {
            // A new bean is created on each call, so fields from an earlier init do not carry
            // over.
            JSONObject jsonObject = new JSONObject(initParams);
            initParam = new InitParamBean();
            initParam.appId = jsonObject.optString("appId");
            initParam.wxAppId = jsonObject.optString("wxAppId");
            initParam.gameVersion = jsonObject.optString("gameVersion");
            initParam.partition = jsonObject.optString("partition");
            initParam.areaId = jsonObject.optString("areaId");
            initParam.isDebug = jsonObject.optString("isDebug");
            initParam.accountType = jsonObject.optString("accountType");
            initParam.openId = jsonObject.optString("openId");
            initParam.token = jsonObject.optString("token");
            initParam.nickName = jsonObject.optString("nickName");
            initParam.avatarUrl = jsonObject.optString("avatarUrl");
            initParam.userLevel = jsonObject.optString("userLevel");
            initParam.gameUid = jsonObject.optString("gameUid");
            initParam.model = jsonObject.optString("model");
            initParam.sdkAppId = jsonObject.optString("sdkAppId");
            initParam.secretKey = jsonObject.optString("secretKey");
            initParam.gameid_v5 = jsonObject.optString("gameid_v5");
            initParam.adultType = jsonObject.optString("adultType");
            initParam.gameSdk = jsonObject.optString("gameSdk");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


}
