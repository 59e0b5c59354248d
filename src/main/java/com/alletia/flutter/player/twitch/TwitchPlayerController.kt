/*
 * Plays a Twitch channel in the picture-in-picture window by loading the Twitch player page into
 * the layout's web view. setupControls captures and configures the web view, loadVideo fills in
 * the channel, and onPipRemoved disposes it. Before setupControls or after removal, loadVideo is a
 * no-op.
 */
package com.alletia.flutter.player.twitch

import android.content.Context
import android.net.Uri
import android.view.View
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebView
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebViewOptions
import com.alletia.flutter.im.IdRes
import com.alletia.flutter.overlay.PipPlayerController

class TwitchPlayerController(context: Context?) : PipPlayerController(context!!) {
    private var webView: InAppWebView? = null

    init {
        tag = "TwitchPlayerController"
    }

    override fun setupControls(playerView: View, uiVisible: Boolean) {
        webView = playerView.findViewById(IdRes.webView)
        // !! throws if the layout has no view with IdRes.webView.
        webView!!.let {
            if (it.options == null) {
                it.options = InAppWebViewOptions()
            }
            it.options?.useWideViewPort = false
        }
    }

    override fun onPipRemoved() {
        webView?.let {
            disposeWebView(it)
            webView = null
        }
    }

    override fun loadVideo(url: String) {
        webView?.let {
            // The argument is URL-encoded and used as the channel name, while parent and referrer
            // stay fixed.
            val playerUrl = "https://player.twitch.tv/?channel=%s&parent=player.twitch.tv&referrer=player.twitch.tv".format(Uri.encode(url))
            it.setBackgroundColor(0)
            it.settings.userAgentString = "FUTUREM-MINE-APP"
            it.loadUrl(playerUrl)
        }
    }
}
