package com.bilibili.lib.accountoauth.jsbridge

import android.annotation.SuppressLint
import android.app.Activity
import android.webkit.WebView

/**
 * Lets the authorization page talk to the app: it runs JavaScript and reaches JsBridge as
 * window._BiliJsBridge (postMessage), which answers through window.biliInject.biliCallbackReceived.
 */
class JsBridgeInstaller {
    @SuppressLint("SetJavaScriptEnabled")
    fun install(webView: WebView?, activity: Activity) {
        webView ?: return
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(JsBridge(webView, activity), "_BiliJsBridge")
    }
}
