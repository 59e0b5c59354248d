/*
 * Dispatches a named call from the plugin side to a handler object. callOnGameProcess looks up a
 * BaseGameCaller subclass by key and hands it the call id and controller. It then passes the
 * payload string and bytes to that handler's call method. Unknown keys are ignored, and any
 * exception from construction or the call is printed and swallowed.
 */
package com.tencent.estv.livesdk.gameproc;

import com.tencent.estv.livesdk.IPluginController;
import com.tencent.estv.livesdk.gameproc.callmethod.BaseGameCaller;
import com.tencent.estv.livesdk.gameproc.callmethod.GetMSDKUrlGameCaller;
import com.tencent.estv.livesdk.gameproc.callmethod.MidasPayCaller;
import com.tencent.estv.livesdk.gameproc.callmethod.OpenMSDKWebViewGameCaller;
import com.tencent.estv.livesdk.gameproc.callmethod.ShareFunGameCaller;

/**
 * 按 key 创建对应的 BaseGameCaller 并执行调用
 */

public class ESTGameFunUtils {

    public static void callOnGameProcess(String key, String param, byte[] bytes, String id, IPluginController controller) {
        try {
            BaseGameCaller gameCaller = getGameCaller(key, id, controller);
            if (gameCaller != null) {
                gameCaller.call(param, bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Key matching is exact and case-sensitive, and a new handler instance is built for every
     * call, so no instance is shared between calls.
     */
    private static BaseGameCaller getGameCaller(String key, String callId, IPluginController controller) {
        if ("GetMSDKUrl".equals(key)) {
            return new GetMSDKUrlGameCaller(callId, controller);
        } else if ("shareFun".equals(key)) {
            return new ShareFunGameCaller(callId, controller);
        } else if ("OpenMSDKWebView".equals(key)) {
            return new OpenMSDKWebViewGameCaller(callId, controller);
        } else if ("MidasPay".equals(key)) {
            return new MidasPayCaller(callId, controller);
        }
        // Reached for any unrecognised key, including a null key, since equals is called on the
        // literal.
        return null;
    }

}
