// Stand-in for flutter_inappwebview's InAppWebView: a plain WebView that applies its options on
// prepare(), with the clients and JavaScript bridge the app disposes of.
package com.pichillilorenzo.flutter_inappwebview.in_app_webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InAppWebView extends WebView {
    public InAppWebViewOptions options;
    public final InAppWebViewChromeClient inAppWebViewChromeClient = new InAppWebViewChromeClient();
    public final InAppWebViewClient inAppWebViewClient = new InAppWebViewClient();
    public final JavaScriptBridgeInterface javaScriptBridgeInterface = new JavaScriptBridgeInterface();

    public static class InAppWebViewChromeClient extends WebChromeClient {
        public void dispose() {
        }
    }

    public static class InAppWebViewClient extends WebViewClient {
        public void dispose() {
        }
    }

    public static class JavaScriptBridgeInterface {
        public void dispose() {
        }
    }

    public InAppWebView(Context context) {
        super(context);
    }

    public InAppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Applies the options and the clients; call before loading. */
    public void prepare() {
        InAppWebViewOptions opts = options != null ? options : new InAppWebViewOptions();
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(opts.mediaPlaybackRequiresUserGesture);
        getSettings().setUseWideViewPort(opts.useWideViewPort);
        setWebChromeClient(inAppWebViewChromeClient);
        setWebViewClient(inAppWebViewClient);
    }

    /** Runs script; contentWorld is not supported by this stand-in and must be null. */
    public void evaluateJavascript(String script, Object contentWorld, ValueCallback<String> resultCallback) {
        evaluateJavascript(script, resultCallback);
    }

    public void dispose() {
        removeAllViews();
    }
}
