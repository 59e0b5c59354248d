/*
 * Holds process-wide state for the game integration: the parsed initialization parameters and the
 * engine-specific caller used to send data back to the game. A single lazily created instance is
 * reached through getInstance. init must run before either public field is read, and until then
 * both are null. init parses the same JSON string twice: once into InitParamBean, and once as a
 * JSONObject to pick the caller's constructor arguments.
 */
package com.tencent.estv.livesdk.gameproc;

import com.tencent.estv.livesdk.gameproc.gamecaller.AndroidCaller;
import com.tencent.estv.livesdk.gameproc.gamecaller.CocosGameCaller;
import com.tencent.estv.livesdk.gameproc.gamecaller.IGameCaller;
import com.tencent.estv.livesdk.gameproc.gamecaller.UE4GameCaller;
import com.tencent.estv.livesdk.gameproc.gamecaller.UnityGameCaller;
import com.tencent.estv.ves.utils.GsonUtils;
import com.tencent.estv.ves.utils.L;
import com.tencent.estv.shadow.common.whitelist.InitParamBean;

import org.json.JSONObject;

/**
 * 数据中心：保存初始化参数及游戏调用器
 */
public class ESTGameData {
    private static final String TAG = "livesdk_ESTGameData";
    /**
     * Left unchanged when engineType is not 1, 2, 3 or 4, so a caller from an earlier init
     * survives such a call.
     */
    public IGameCaller gameCaller;
    public InitParamBean initParam;


    private ESTGameData() {
    }

    public static ESTGameData getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        /**
         * Holder idiom: the JVM initializes this nested class on first use, so creation is lazy
         * and happens once without explicit locking.
         */
        private static final ESTGameData INSTANCE = new ESTGameData();
    }

    // engineType: 1 Unity, 2 UE4, 3 Android, 4 Cocos
    public void init(String jsonString, int engineType) {
        // A failure in either parse is only logged, so fields keep whatever value they held at the
        // point of failure.
        try {
            initParam = GsonUtils.fromJson(jsonString, InitParamBean.class);
            JSONObject json = new JSONObject(jsonString);
            if (engineType == 1) {
                // Missing keys do not throw here, because optString and optInt fall back to
                // defaults instead.
                String gameCallObjName = json.optString("gameCallObjName");
                String gameCallObjMethod = json.optString("gameCallObjMethod");
                gameCaller = new UnityGameCaller(gameCallObjName, gameCallObjMethod);
            } else if (engineType == 2) {
                // clientType is 0 when the key is absent; the same default applies to the Cocos
                // branch.
                int clientType = json.optInt("clientType");
                gameCaller = new UE4GameCaller(clientType);
            } else if (engineType == 4) {
                int clientType = json.optInt("clientType");
                gameCaller = new CocosGameCaller(clientType);
            } else if (engineType == 3) {
                gameCaller = new AndroidCaller();
            }
        } catch (Exception e) {
            L.e(TAG, "init estGameData error: " + e.getMessage());
        }
    }
}
