/*
 * Handles a plugin request to open a URL, either in MSDK's in-game web view or through an Android
 * VIEW intent, chosen by the request's type field. The MSDK web view is reached by reflection,
 * trying the v3 class first and then the v5 class, so only whichever MSDK is present is needed.
 * Results go back through the base class callback as 0 "success" or -1 with a message.
 */
package com.tencent.estv.livesdk.gameproc.callmethod;

import android.content.Intent;
import android.net.Uri;

import com.tencent.estv.livesdk.IPluginController;
import com.tencent.estv.livesdk.service.ESTPluginStarter;
import com.tencent.estv.ves.utils.L;
import com.tencent.estv.ves.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * 按 type 打开 MSDK WebView 或 QQ 小程序链接
 */

public class OpenMSDKWebViewGameCaller extends BaseGameCaller {
    private static String TAG = "livesdk_OpenMSDKWebView";
    private static final int TYPE_OPEN_MSDK_WEBVIEW = 1;
    private static final int TYPE_GOTO_QQ_MINIPROGRAM = 2;
    private static final int TYPE_GOTO_WX_MINIPROGRAM = 3;
    public OpenMSDKWebViewGameCaller(String callId, IPluginController controller) {
        super(callId, controller);
    }

    @Override
    public void call(String param, byte[] bytes) {
        L.d(TAG, String.format("call, param = %s", param));
        try {

            JSONObject jsonObject = new JSONObject(param);
            // getString throws when url is absent, so a missing url reports -1 through the catch
            // below; an empty url sends no callback at all.
            String url = jsonObject.getString("url");
            int type = jsonObject.optInt("type");
            int orientation = jsonObject.optInt("orientation");
            if(type == TYPE_OPEN_MSDK_WEBVIEW){
                if (StringUtils.isNotEmpty(url)) {
                    if (openWebView(url, orientation)) {
                        callback(0, "success");
                    } else {
                        callback(-1, "openWebView fail");
                    }
                }
            }else if(type == TYPE_GOTO_QQ_MINIPROGRAM){
                if(StringUtils.isNotEmpty(url)){
                    if (openQQMiniProgram(url)) {
                        callback(0, "success");
                    } else {
                        callback(-1, "openQQMiniProgram fail : "+url);
                    }
                }
            }else if(type == TYPE_GOTO_WX_MINIPROGRAM){
                // 微信小程序类型不处理
            }else{ // 兼容旧版本
                if (StringUtils.isNotEmpty(url)) {
                    if (openWebView(url, orientation)) {
                        callback(0, "success");
                    } else {
                        callback(-1, "openWebView fail");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback(-1, "exception:" + e.getMessage());
        }
    }

    // 先尝试 MSDK v3 接口，失败再尝试 v5 接口
    private boolean openWebView(String url, int orientation){
        // Any exception from the v3 attempt (missing class, missing method, or invocation failure)
        // moves on to v5; false comes back only when both attempts fail.
        boolean result = true;
        try {
            L.d(TAG, "尝试调用v3版本");
            Class<?> clazz = Class.forName("com.tencent.msdk.api.WGPlatform");
            Method method = clazz.getDeclaredMethod("callWGOpenUrl", String.class);
            method.invoke(null, url);
            L.d(TAG, "调用v3版本成功");
            return true;
        } catch (Exception e) {
            try {
                L.d(TAG, "尝试调用v5版本");
                Class<?> clazz = Class.forName("com.tencent.gcloud.msdk.api.webview.MSDKWebView");
                Method method = clazz.getDeclaredMethod("openUrl", String.class, int.class, boolean.class, boolean.class, String.class, boolean.class);
                // The v5 call passes fixed values for its five parameters after the url.
                method.invoke(null, url, 1, false, true, "", false);
                L.d(TAG, "调用v5版本成功");
                return true;
            } catch (Exception ex) {
                L.d(TAG, "调用v5版本失败");
                ex.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    private boolean openQQMiniProgram(String data) {
        L.d(TAG, "openQQMiniProgram : " + data);
        try {
            // The string is parsed as a URI and started from the starter's context; any failure to
            // start it is logged and reported as false.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
            ESTPluginStarter.getInstance().getContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            L.e(TAG, "openQQMiniProgram error" + e.getMessage());
            return false;
        }
    }

}
