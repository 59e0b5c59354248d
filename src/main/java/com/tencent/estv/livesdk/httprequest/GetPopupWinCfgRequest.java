package com.tencent.estv.livesdk.httprequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the popup window's config for this player: the adult type, how many anti-addiction
 * popups were shown today, and the openid.
 */
public class GetPopupWinCfgRequest<T> extends BaseRequest<T> {

    private final int adultType;
    private final int adultLimit;
    private final String openId;

    public GetPopupWinCfgRequest(int adultType, int adultLimit, String openId) {
        this.adultType = adultType;
        this.adultLimit = adultLimit;
        this.openId = openId;
    }

    @Override
    protected String getParams() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("adult_type", adultType);
            jsonObject.put("adult_limit", adultLimit);
            jsonObject.put("openid", openId);
        } catch (JSONException ignore) {
        }
        return jsonObject.toString();
    }

    @Override
    protected String getPath() {
        return "/v1/tvservice/get_popup_win_cfg";
    }
}
