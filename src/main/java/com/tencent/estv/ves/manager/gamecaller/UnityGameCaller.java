/*
 * Delivers payloads to Unity by calling UnityPlayer.UnitySendMessage through reflection, aimed at
 * the object name and method name fixed at construction. Payloads whose JSON "type" is "99" are
 * filtered first and never sent. Reflection means this class needs no compile-time Unity
 * dependency. Success reaches the optional IResult only after the invoke returns.
 */
package com.tencent.estv.ves.manager.gamecaller;

import static com.tencent.estv.ves.shadow.common.Constant.CALLBACK_SUCCESS;

import android.text.TextUtils;

import com.tencent.estv.ves.shadow.common.IGameCaller;
import com.tencent.estv.ves.shadow.common.IResult;
import com.tencent.estv.ves.utils.L;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class UnityGameCaller implements IGameCaller {

    private final String gameCallObjName;
    private final String gameCallObjMethod;

    public UnityGameCaller(String gameCallObjName, String gameCallObjMethod) {
        this.gameCallObjName = gameCallObjName;
        this.gameCallObjMethod = gameCallObjMethod;
    }

    /**
     * Same test as the engine callers: {"type":"99"} or {"type":99} matches, while unparseable
     * text is logged and treated as a normal message.
     */
    private boolean shouldInterruptCallback(String content){
        try {
            JSONObject jsonObject = new JSONObject(content);
            String type = jsonObject.optString("type");
            if(TextUtils.equals(type, "99")){
                return true;
            }
        }catch (Exception e){
            L.e("UnityGameCaller", "shouldInterruptCallback error : " + e.getMessage());
        }
        return false;
    }

    @Override
    public void call(String data, IResult result) {
        try {
            if(shouldInterruptCallback(data)){
                operateCallback(data);
                return;
            }
            // The lookup runs on every call. If UnityPlayer is absent, the ClassNotFoundException
            // lands in the catch below and no result is reported.
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method UnitySendMessageMethod = unityPlayerClass.getDeclaredMethod("UnitySendMessage", String.class,
                    String.class, String.class);
            // UnitySendMessage is static, so the receiver is null. The arguments go in as target
            // object name, method name, then payload.
            UnitySendMessageMethod.invoke(null, gameCallObjName, gameCallObjMethod, data);
            if (result != null) {
                result.success(CALLBACK_SUCCESS, "success");
            }
        } catch (Exception e) {
            // Only Exception is caught here, so an Error thrown inside propagates to the caller.
            e.printStackTrace();
        }
    }

    // Messages of type "99" are consumed here and not forwarded to Unity.
    private void operateCallback(String data){
    }

}
