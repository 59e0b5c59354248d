/*
 * Base for signed HTTP requests: a subclass supplies a path and a JSON body, and doRequest adds
 * common query parameters, attaches auth and signature headers, sends through HttpClient and
 * parses the reply into BaseResp. The signature covers the path, the query string and the body
 * together. Results reach the caller only through BaseResult, as data on result 0 or as a code and
 * message otherwise.
 */
package com.tencent.estv.ves.httprequest;

import android.net.Uri;
import android.os.Build;

import com.tencent.box.trackLite.http.HttpCallback;
import com.tencent.estv.http.HttpClient;
import com.tencent.estv.ves.httprequest.bean.BaseResp;
import com.tencent.estv.ves.manager.InitData;
import com.tencent.estv.ves.shadow.common.InitParamBean;
import com.tencent.estv.ves.utils.GsonUtils;
import com.tencent.tga.md5.TGASHA256EncryptUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequest<T> {
    /**
     * Prefix of every request URL; while it stays empty, the URL is just the path plus query
     * string.
     */
    public static String HTTP_HOST = "";
    /**
     * Shared by all requests and incremented once per built URL, so the first request sends seq=1
     * and the next seq=2.
     */
    public static  int REQUEST_SEQ = 1;
    /**
     * Filled by addCommParams and handed out by getHeader; entries stay on the instance and are
     * overwritten by key on later calls.
     */
    private final Map<String, String> mHeaders = new HashMap<>();
    protected abstract String getParams();
    protected abstract String getPath();

    private String getClient() {
        // pluginVersion 0 means no version is known yet, so a fixed client version string is sent
        // instead.
        if (InitData.getInstance().pluginVersion == 0) {
            return "10190203320";
        } else {
            return String.valueOf(InitData.getInstance().pluginVersion);
        }
    }

    private String addCommParams(String baseUrl) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("?");
        InitParamBean initParamBean = InitData.getInstance().initParamBean;
        stringBuilder.append("sdk_appid=").append(initParamBean.sdkAppId);
        stringBuilder.append("&");
        stringBuilder.append("client_type=").append(1);
        stringBuilder.append("&");
        stringBuilder.append("app_type=").append(7);
        stringBuilder.append("&");
        stringBuilder.append("client_ver=").append(getClient());
        stringBuilder.append("&");
        stringBuilder.append("seq=").append(REQUEST_SEQ++);
        stringBuilder.append("&");
        stringBuilder.append("userid=").append(initParamBean.gameUid);
        stringBuilder.append("&");
        stringBuilder.append("openid=").append(initParamBean.openId);
        stringBuilder.append("&");
        // Only the model is URL-encoded; every other value is appended as it is.
        stringBuilder.append("model=").append(Uri.encode(initParamBean.model));
        stringBuilder.append("&");
        stringBuilder.append("os_ver=").append(Build.VERSION.SDK_INT);
        stringBuilder.append("&");
        stringBuilder.append("area=").append(initParamBean.areaId);
        stringBuilder.append("&");
        stringBuilder.append("partition=").append(initParamBean.partition);
        stringBuilder.append("&");
        stringBuilder.append("platid=").append("1");
        stringBuilder.append("&");
        stringBuilder.append("account_type=").append(initParamBean.accountType);

        // The auth token header is added only after authInfo has been set.
        if(null != InitData.getInstance().authInfo) {
            mHeaders.put("X-ESTV-AuthToken",InitData.getInstance().authInfo.auth_token);
        }
        // getParams is called here and again in doRequest, so it must return the same string each
        // time for the token to match the sent body.
        String token = TGASHA256EncryptUtil.getToken(getPath(), stringBuilder.toString(), getParams(), initParamBean.secretKey);
        mHeaders.put("X-ESTV-Token", token);

        return baseUrl + stringBuilder.toString();
    }

    public void doRequest(final Type type, final BaseResult<T> result) {
        String url = HTTP_HOST + getPath();
        // Java evaluates arguments left to right, so addCommParams fills the headers before
        // getHeader returns them.
        HttpClient.getInstance().doRequest(addCommParams(url), getParams(), getHeader(), new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    // The cast is unchecked, so type must describe BaseResp with the concrete data
                    // type.
                    BaseResp<T> baseResp = (BaseResp<T>) GsonUtils.fromJson(data, type);
                    if (baseResp.isSuccessful()) {
                        result.onResult(baseResp.data);
                    } else {
                        // A non-zero result is passed on as the error code with an empty message.
                        result.onError(baseResp.result, "");
                    }
                } catch (Exception e) {
                    // Any exception here, including one thrown from result.onResult, is reported
                    // as code -1.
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
