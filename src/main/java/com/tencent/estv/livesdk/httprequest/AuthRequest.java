/*
 * Builds the body for the auth endpoint from init parameters captured at construction plus a
 * refresh token read from shared preferences. BaseRequest supplies the query string, the signature
 * and the sending.
 */
package com.tencent.estv.livesdk.httprequest;

import android.content.Context;

import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.livesdk.pluginproc.bean.ConfigKey;
import com.tencent.estv.livesdk.utils.SPUtils;
import com.tencent.estv.shadow.common.whitelist.InitParamBean;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthRequest<T> extends BaseRequest<T> {

    private final String msdkParams;
    private final String nickName;
    private final String avatarUrl;
    private final Context context;

    /**
     * Copies the three account fields once, so a later reassignment of those fields on the init
     * bean is not seen by this request.
     */
    public AuthRequest(InitData initData, Context applicationContext) {
        InitParamBean initBean = initData.initParamBean;
        this.msdkParams = initBean.msdkParams;
        this.nickName = initBean.nickName;
        this.avatarUrl = initBean.avatarUrl;
        this.context = applicationContext;
    }

    @Override
    protected String getParams() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msdk_params", msdkParams);
            jsonObject.put("is_ws", 0);
            jsonObject.put("config_key", ConfigKey.collection);
            jsonObject.put("encrypt_type", 1);
            jsonObject.put("nickname", nickName);
            jsonObject.put("avatar", avatarUrl);
            // Read again on every call, with an empty default; the result must not change between
            // the signing call and the sending call, or the signature will not match the body.
            jsonObject.put("refresh_token", SPUtils.SPGetString(context, "refresh_token", ""));
        } catch (JSONException ignore) {
        }
        return jsonObject.toString();
    }

    @Override
    protected String getPath() {
        return "/v1/core/auth";
    }
}
