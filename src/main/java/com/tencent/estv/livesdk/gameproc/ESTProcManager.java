package com.tencent.estv.livesdk.gameproc;

import com.tencent.estv.shadow.common.whitelist.PluginDataHolder;

import org.json.JSONObject;

/**
 * Decides from a plugin message to the game whether the LiveSDK process is killed and started
 * again: so it is once the plugin reports that the box was left.
 */
public class ESTProcManager {

    /**
     * True for a message of type EXIT_BOX ("1"); anything else, JSON or not, gives false.
     */
    public static boolean isKillAndInitProc(String jsonParams) {
        try {
            return PluginDataHolder.GameType.EXIT_BOX.equals(new JSONObject(jsonParams).optString("type"));
        } catch (Exception e) {
            return false;
        }
    }
}
