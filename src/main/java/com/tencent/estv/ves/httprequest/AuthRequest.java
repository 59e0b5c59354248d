/*
 * Builds the authentication request for a fixed endpoint path. Its JSON body carries the msdk
 * parameters, nickname and avatar given to the constructor, along with fixed is_ws, encrypt_type
 * and config_key values.
 */
package com.tencent.estv.ves.httprequest;

import com.tencent.estv.ves.manager.bean.ConfigKey;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthRequest<T> extends BaseRequest<T> {
    private final String msdkParams;

    private final String nickName;
    private final String avatarUrl;

    public AuthRequest(String msdkParams, String nickName, String avatarUrl) {
        this.msdkParams = msdkParams;
        this.nickName = nickName;
        this.avatarUrl = avatarUrl;
    }

    @Override
    protected String getPath() {
        return "/v1/core/auth";
    }

    @Override
    protected String getParams() {
        // A failing put is only logged, so whatever was filled in so far is still returned and
        // sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msdk_params", msdkParams);
            jsonObject.put("is_ws", 0);
            jsonObject.put("config_key", ConfigKey.collection);
            jsonObject.put("encrypt_type", 1);
            jsonObject.put("nickname",nickName);
            jsonObject.put("avatar",avatarUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
