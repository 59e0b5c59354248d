/*
 * Requests the entry message box for a caller-supplied sequence number. It replaces the base query
 * with a shorter one that carries a timestamp. Path, query and body are signed the same way as in
 * BaseRequest.
 */
package com.tencent.estv.livesdk.httprequest;

import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.shadow.common.whitelist.InitParamBean;
import com.tencent.tga.md5.TGASHA256EncryptUtil;
import com.tencent.tga.tlog.TLog;

import org.json.JSONException;
import org.json.JSONObject;

public class EntryMessageBoxRequest<T> extends BaseRequest<T> {
    private static final String TAG = "livesdk_" + EntryMessageBoxRequest.class.getSimpleName();

    private final long mSeq;

    public EntryMessageBoxRequest(long seq){
        this.mSeq = seq;
    }

    /**
     * Unlike the base version, this neither advances REQUEST_SEQ nor sends device, area or
     * partition fields, and it sets no X-ESTV-EnvId header.
     */
    @Override
    protected String addCommParams(String baseUrl) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("?");

        InitParamBean initBean = InitData.getInstance().initParamBean;
        // Seconds by integer division: for example, 12345678 ms becomes 12345. The value is taken
        // once per send, and the same query string is both signed and sent.
        queryBuilder.append("timestamp=").append(System.currentTimeMillis() / 1000).append("&");
        queryBuilder.append("sdk_appid=").append(initBean.sdkAppId).append("&");
        queryBuilder.append("openid=").append(initBean.openId).append("&");
        queryBuilder.append("client_type=").append(1).append("&");
        queryBuilder.append("app_type=").append(6);
        if (InitData.getInstance().authInfo != null) {
            mHeaders.put("X-ESTV-AuthToken", InitData.getInstance().authInfo.auth_token);
        }

        String token = TGASHA256EncryptUtil.getToken(getPath(), queryBuilder.toString(), getParams(), initBean.secretKey);
        mHeaders.put("X-ESTV-Token", token);

        return baseUrl + queryBuilder.toString();
    }

    @Override
    protected String getParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("seq", this.mSeq);
        } catch (JSONException e) {
            // If building the body fails, the error is logged and an empty object is still
            // returned and signed.
            TLog.e(TAG, "build param failed, error: " + e.getMessage());
        }
        return params.toString();
    }

    @Override
    protected String getPath() {
        return "/v1/messagebox/pull_entry_msgbox";
    }
}
