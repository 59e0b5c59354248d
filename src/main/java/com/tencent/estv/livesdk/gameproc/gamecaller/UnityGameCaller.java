/*
 * Delivers each game call to Unity by calling UnityPlayer.UnitySendMessage through reflection. The
 * object and method names are fixed at construction and the JSON is the message. Code 0 is
 * reported once the call returns.
 */
package com.tencent.estv.livesdk.gameproc.gamecaller;

import java.lang.reflect.Method;

public class UnityGameCaller implements IGameCaller {
    private final String gameCallObjName;
    private final String gameCallObjMethod;

    public UnityGameCaller(String gameCallObjName, String gameCallObjMethod) {
        this.gameCallObjName = gameCallObjName;
        this.gameCallObjMethod = gameCallObjMethod;
    }

    @Override
    public void call(String jsonParams, IResult gameCallResult) {
        try {
            Class<?> UnityPlayer = null;
            UnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Method UnitySendMessage = null;
            UnitySendMessage = UnityPlayer.getDeclaredMethod("UnitySendMessage", new Class<?>[]{String.class, String.class, String.class});
            // The method is static, hence the null receiver. If the Unity player class is absent,
            // the exception is printed and the result is never called.
            UnitySendMessage.invoke(null, new Object[]{gameCallObjName, gameCallObjMethod, jsonParams});
            gameCallResult.success(0, "success");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
