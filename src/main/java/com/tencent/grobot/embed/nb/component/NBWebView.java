/*
 * Wraps a system WebView that fills this view and has JavaScript and DOM storage turned on. Page
 * loading, background color, script calls and JavaScript bridges are forwarded to it. Every
 * navigation the page starts passes through jump, which checks the registered prefixes before the
 * WebView may load it. Gesture dispatching is not supported.
 */
package com.tencent.grobot.embed.nb.component;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.tencent.grobot.webview.NBWebViewBase;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.NativeGestureDispatcher;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's web view on the system WebView. A link that starts with a jump item's prefix opens in
 * the app that handles it, or the item's fail url when no app does.
 */
public class NBWebView extends NBWebViewBase {
    private final WebView webView;
    /**
     * Maps each prefix to its fail url. Prefixes are tried in insertion order, so the first
     * registered prefix that matches wins.
     */
    private final Map<String, String> jumpItems = new LinkedHashMap<>();

    public NBWebView(@NonNull Context context) {
        this(context, null);
    }

    public NBWebView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView from loading the url itself.
                return jump(request.getUrl().toString());
            }
        });
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    private boolean jump(String url) {
        for (Map.Entry<String, String> item : jumpItems.entrySet()) {
            if (url.startsWith(item.getKey())) {
                try {
                    // NEW_TASK because the view's context need not be an Activity.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    // An empty fail url leaves the page where it was.
                    if (!item.getValue().isEmpty()) {
                        webView.loadUrl(item.getValue());
                    }
                }
                // The link counts as handled whether or not an app opened it.
                return true;
            }
        }
        // No prefix matched, so the WebView loads the link normally.
        return false;
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void bgColor(int color) {
        webView.setBackgroundColor(color);
    }

    @Override
    public void addJumpItem(String itemId, String data) {
        // Registering a prefix again replaces its fail url but keeps the prefix in its original
        // place in the order.
        jumpItems.put(itemId, data);
    }

    /**
     * Runs a "javascript:" url in the page.
     */
    @Override
    public void callJs(String funcName) {
        webView.loadUrl(funcName);
    }

    @Override
    public void addJavascriptInterface(@NonNull Object object, @NonNull String name) {
        webView.addJavascriptInterface(object, name);
    }

    @Override
    public NativeGestureDispatcher getGestureDispatcher() {
        // No dispatcher is kept; the setter below ignores the one it is given.
        return null;
    }

    @Override
    public void setGestureDispatcher(NativeGestureDispatcher dispatcher) {
    }
}
