/*
 * Hosts a WebView that loads the authorization page with the session's client and session IDs, and
 * installs the JavaScript bridge on it. The page reports the code through JsBridge, which also
 * sets this activity's result and finishes it. Any setup error is only logged and leaves the
 * activity open.
 */
package com.bilibili.lib.accountoauth

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import com.bilibili.lib.accountoauth.jsbridge.JsBridgeInstaller

/*
 * 客户端 H5
 *
 * 该 Activity 作用是为了和客户端一样，通过登入账号，跳转到第三方授权界面。
 * H5 端授权后会将拿到的验证码（code）传递过来。
 */
class OauthWebActivity : Activity() {

    private var webView: WebView? = null
    private var url = "https://account.vidstream.example/h5/account-h5/auth/oauth?" +
            "navhide=1&callback=close&oauth_sdk=true&gourl=https%3A%2F%2Fwww.vidstream.example&client_id=";

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("oauth", "OauthWebActivity onCreate")
        // The IDs are read when the page opens, so OAuthManager must fill OAuthSession before
        // launching this activity.
        url += "${OAuthSession.clientId}&session_id=${OAuthSession.sessionId}"
        Log.d("oauth", "url is: $url")
        Log.e("oauth", "url is: $url")

        try {
            setContentView(R.layout.app_layout_activity_oauth_web)

            webView = findViewById(R.id.webview) as WebView?
            JsBridgeInstaller().install(webView, this);
            webView!!.loadUrl(url)
        } catch (e: Throwable) {
            Log.e("oauth", "OauthWebActivity onCreate error = " + e.message)
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
