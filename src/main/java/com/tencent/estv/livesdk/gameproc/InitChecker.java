/*
 * Decides whether a new init request belongs to a different user than the stored InitParamBean, by
 * comparing openId and gameUid after parsing the nested init string.
 */
package com.tencent.estv.livesdk.gameproc;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.estv.ves.utils.GsonUtils;
import com.tencent.estv.shadow.common.whitelist.InitParamBean;

import org.json.JSONObject;

public class InitChecker {

    private static final String TAG = "livesdk_InitChecker";

    /**
     * 判断用户是否变了，比如从张三变成李四了
     */
    public static boolean isChangeUser(String routineParam, InitParamBean oldInit){
        boolean isChangeUser = false;
        // With no stored params there is nothing to compare, so no change is reported.
        if(oldInit == null){
           Log.i(TAG, "isChangeUser false. because oldParam is null");
           return false;
        }

        try{
            // Expects the wrapper shape with the original params as a string under "init", not the
            // raw params themselves.
            JSONObject jsonObject = new JSONObject(routineParam);
            String init = jsonObject.optString("init");
            InitParamBean newInit = GsonUtils.fromJson(init, InitParamBean.class);
            // openId 或 gameUid 任一变化即视为切换用户
            if(!TextUtils.equals(newInit.openId, oldInit.openId) || !TextUtils.equals(newInit.gameUid, oldInit.gameUid)){
                isChangeUser = true;
            }
            if (isChangeUser) {
                Log.d(TAG, String.format("isChangeUser %s. User changed , from %s to %s", isChangeUser, oldInit.openId, newInit.openId));
                return true;
            }
        }catch (Exception e){
            // Parse failures are swallowed, and the method then falls through to return false.
            e.printStackTrace();
        }
        Log.d(TAG, "isChangeUser " + isChangeUser + ". openid:"+oldInit.openId + ", gameUid:"+oldInit.gameUid);
        return isChangeUser;
    }
}
