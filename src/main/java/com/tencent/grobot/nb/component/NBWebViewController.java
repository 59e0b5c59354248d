/*
 * Hippy view controller registered as "NBWebView" that builds its web view through WebViewFactory
 * and maps script-side props and calls onto that view. The "bgColor", "jumpList" and "pageUrl"
 * props are parsed here and passed to the view, and the "loadPage" function loads a URL directly.
 * A bad color string or bad jump-list JSON is only logged, and the view keeps its previous state.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.tencent.grobot.webview.NBWebViewBase;
import com.tencent.grobot.webview.WebViewFactory;
import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyController;
import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.grobot_hippy.mtt.hippy.common.HippyArray;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.HippyViewController;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@HippyController(name = "NBWebView")
public class NBWebViewController extends HippyViewController<NBWebViewBase> {

    private static final String TAG = "NBWebViewController";

    @Override
    protected NBWebViewBase createViewImpl(Context context) {
        // The concrete web view type is chosen by WebViewFactory, not here.
        return WebViewFactory.createInstance(context);
    }

    /**
     * 设置背景颜色
     */
    @HippyControllerProps(name = "bgColor", defaultType = HippyControllerProps.STRING, defaultString = "")
    public void bgColor(NBWebViewBase webViewBase, String color) {
        try {
            // Color.parseColor throws StringIndexOutOfBoundsException on the default empty string
            // and IllegalArgumentException on unknown text, so both are caught and the color is
            // left unchanged.
            int bgColor = Color.parseColor(color);
            webViewBase.bgColor(bgColor);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            TLog.d(TAG, "bgColor failed, ex=" + e.getMessage());
        }
    }

    /**
     * 设置jumpList
     */
    @HippyControllerProps(name = "jumpList", defaultType = HippyControllerProps.STRING, defaultString = "")
    public void jumplist(NBWebViewBase webViewBase, String jumplist) {
        try {
            JSONArray jsonArray = new JSONArray(jumplist);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject itemObj = jsonArray.optJSONObject(i);
                if (itemObj != null) {
                    // The null fallback makes a missing prefix fail the isEmpty check below
                    // instead of adding an empty prefix.
                    String urlPrefix = itemObj.optString("prefix", null);
                    String failUrl = itemObj.optString("errUrl", "");
                    if (!TextUtils.isEmpty(urlPrefix)) {
                        webViewBase.addJumpItem(urlPrefix, failUrl);
                    }
                }
            }
        } catch (JSONException e) {
            TLog.d(TAG, "jumplist parsed json failed." + e.getMessage());
        }
    }

    /**
     * set up html url
     */
    @HippyControllerProps(name = "pageUrl", defaultType = HippyControllerProps.STRING, defaultString = "")
    public void setUrl(NBWebViewBase webViewBase, String url) {
        String webUrl = url.startsWith("http") ? url : "http://" + url;
        webViewBase.loadUrl(webUrl);
    }


    @Override
    public void dispatchFunction(NBWebViewBase webViewBase, String functionName, HippyArray hippyArray) {
        // "loadPage" reads the URL from the first argument and, unlike pageUrl, adds no scheme.
        switch (functionName) {
            case "loadPage": {
                // 加载url
                String url = hippyArray.getString(0);
                webViewBase.loadUrl(url);
            }
        }
        // Runs for every function name, including "loadPage".
        super.dispatchFunction(webViewBase, functionName, hippyArray);
    }


}
