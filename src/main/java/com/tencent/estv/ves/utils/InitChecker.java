/*
 * Compares cached init parameters with newly passed ones to decide whether the signed-in user has
 * changed.
 */
package com.tencent.estv.ves.utils;

import android.text.TextUtils;

import com.tencent.estv.ves.shadow.common.InitParamBean;

/*
    初始化参数的校验工具类
    InitChecker
 */

public class InitChecker {
    private static final String TAG = "vessdk_InitChecker";

    //传入的初始化参数是否切换了用户
    public static boolean isChangeUser(String cacheInitJson, InitParamBean initBean) {
        // A null new bean never counts as a change, and neither does a cached JSON whose parsing
        // or comparison throws, since the exception is caught. Otherwise a difference in either
        // openId or gameUid is enough: the same openId with a new gameUid returns true.
        if (initBean == null) {
            return false;
        }
        try {
            InitParamBean cacheInitBean = GsonUtils.fromJson(cacheInitJson, InitParamBean.class);
            if (!TextUtils.equals(cacheInitBean.openId, initBean.openId) || !TextUtils.equals(cacheInitBean.gameUid, initBean.gameUid)) {
                String log = String.format("User changed , from %s to %s", initBean.openId, cacheInitBean.openId);
                L.d(TAG, log);
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
