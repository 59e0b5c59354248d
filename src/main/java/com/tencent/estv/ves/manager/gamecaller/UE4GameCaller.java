/*
 * Sends payloads to the native engine through callHost, using the construction-time clientType.
 * Payloads whose JSON "type" is "99" are diverted to operateCallback and never reach callHost.
 * Success is reported to the optional IResult only on the forwarded path, so a diverted payload or
 * a thrown error leaves the result uncalled.
 */
package com.tencent.estv.ves.manager.gamecaller;

import static com.tencent.estv.ves.shadow.common.Constant.CALLBACK_SUCCESS;

import android.text.TextUtils;

import com.tencent.estv.ves.shadow.common.IGameCaller;
import com.tencent.estv.ves.shadow.common.IResult;
import com.tencent.estv.ves.utils.L;

import org.json.JSONObject;

public class UE4GameCaller implements IGameCaller {
    private final int clientType;

    public UE4GameCaller(int clientType) {
        this.clientType = clientType;
    }

    /**
     * Returns true only for a parseable JSON object whose "type" reads as "99". optString
     * stringifies numbers, so {"type":99} also matches, while a missing key gives "" and {"a":1}
     * yields false. Non-JSON input is logged and yields false, so it is forwarded.
     */
    private boolean shouldInterruptCallback(String content){
        try {
            JSONObject jsonObject = new JSONObject(content);
            String type = jsonObject.optString("type");
            if(TextUtils.equals(type, "99")){
                return true;
            }
        }catch (Exception e){
            L.e("UE4GameCaller", "shouldInterruptCallback error : " + e.getMessage());
        }
        return false;
    }

    @Override
    public void call(String data, IResult result) {
        try {
            if(shouldInterruptCallback(data)) {
                operateCallback(data);
                return;
            }

            callHost(clientType, data);
            if (result != null) {
                result.success(CALLBACK_SUCCESS, "success");
            }
        } catch (Throwable e) {
            // Errors are logged and not passed to the IResult.
            L.e("UE4GameCaller", "callHost error : " +  e.getMessage());
        }
    }

    public static native void callHost(int clientType, String data);

    // Messages of type "99" are consumed here and not forwarded to the engine.
    private void operateCallback(String data){
    }
}
