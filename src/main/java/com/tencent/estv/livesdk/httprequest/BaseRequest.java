/*
 * Base class for signed HTTP requests: each subclass supplies a path and a JSON body. doRequest
 * appends a common query string and signs path, query and body into headers. It then sends through
 * the shared client and maps the JSON reply onto a BaseResult. Headers are filled by
 * addCommParams, so that must run before getHeader is read. The sequence counter and host are
 * static and shared by every request.
 */
package com.tencent.estv.livesdk.httprequest;

import android.net.Uri;
import android.os.Build;

import com.tencent.box.trackLite.http.HttpCallback;
import com.tencent.estv.http.HttpClient;
import com.tencent.estv.ves.httprequest.bean.BaseResp;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.ves.utils.GsonUtils;
import com.tencent.estv.shadow.common.whitelist.InitParamBean;
import com.tencent.tga.md5.TGASHA256EncryptUtil;
import com.tencent.estv.ves.httprequest.BaseResult;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequest<T> {

    protected final Map<String, String> mHeaders = new HashMap<>();
    public static int REQUEST_SEQ = 1;

    public static String HTTP_HOST = "";

    protected abstract String getPath();
    protected abstract String getParams();

    /**
     * Uses the plugin version as the client version, falling back to a fixed default string when
     * the version is 0.
     */
    private String getClient() {
        long pluginVersion = InitData.getInstance().pluginVersion;
        if (pluginVersion == 0) {
            return "10190203320";
        } else {
            return String.valueOf(pluginVersion);
        }
    }

    protected String addCommParams(String baseUrl) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("?");

        InitParamBean initBean = InitData.getInstance().initParamBean;
        queryBuilder.append("sdk_appid=").append(initBean.sdkAppId).append("&");
        queryBuilder.append("client_type=").append(1).append("&");
        queryBuilder.append("client_ver=").append(getClient()).append("&");
        // Post-increment: the first request sends seq=1, and each later call raises it by one
        // across every subclass that keeps this method.
        queryBuilder.append("seq=").append(REQUEST_SEQ++).append("&");
        queryBuilder.append("userid=").append(initBean.gameUid).append("&");
        queryBuilder.append("openid=").append(initBean.openId).append("&");
        // Only the model is URL-encoded; every other value is appended as-is.
        queryBuilder.append("model=").append(Uri.encode(initBean.model)).append("&");
        queryBuilder.append("os_ver=").append(Build.VERSION.SDK_INT).append("&");
        queryBuilder.append("area=").append(initBean.areaId).append("&");
        queryBuilder.append("partition=").append(initBean.partition).append("&");
        queryBuilder.append("platid=").append("1").append("&");
        queryBuilder.append("app_type=").append(6).append("&");
        queryBuilder.append("account_type=").append(initBean.accountType);
        if (InitData.getInstance().authInfo != null) {
            mHeaders.put("X-ESTV-AuthToken", InitData.getInstance().authInfo.auth_token);
        }

        // The signature covers the exact query and body text, so getParams must return the same
        // string here as when doRequest sends the body.
        String token = TGASHA256EncryptUtil.getToken(getPath(), queryBuilder.toString(), getParams(), initBean.secretKey);
        mHeaders.put("X-ESTV-Token", token);
        if (InitData.getInstance().localSwitch != null) {
            mHeaders.put("X-ESTV-EnvId", InitData.getInstance().localSwitch.devEnvId);
        }

        return baseUrl + queryBuilder.toString();
    }

    public void doRequest(final Type type, final BaseResult<T> result) {
        final String url = HTTP_HOST + getPath();
        // Java evaluates arguments left to right, so addCommParams fills mHeaders before getHeader
        // hands the map to the client.
        HttpClient.getInstance().doRequest(addCommParams(url), getParams(), getHeader(), new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    BaseResp<T> baseResp = GsonUtils.fromJson(response, type);
                    // A reply that parses but is not successful passes its result code on with an
                    // empty message.
                    if (baseResp.isSuccessful()) {
                        result.onResult(baseResp.data);
                    } else {
                        result.onError(baseResp.result, "");
                    }
                } catch (Exception e) {
                    result.onError(-1, "响应解析出错");
                }
            }

            @Override
            public void onFail(int code, String msg) {
                result.onError(code, msg);
            }
        });
    }

    public Map<String, String> getHeader() {
        return mHeaders;
    }

}
