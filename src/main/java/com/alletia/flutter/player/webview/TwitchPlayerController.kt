/*
 * Plays a Twitch channel inside the InAppWebView found in the player view. attachPlayerView looks
 * up the WebView by id and turns off the wide viewport. loadVideo builds the embed player URL and
 * loads it, and does nothing before attach or after detach. detachPlayerView hands the WebView to
 * the base class release helper and clears the reference.
 */
package com.alletia.flutter.player.webview

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebView
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebViewOptions
import com.alletia.flutter.ids.PlayerIds
import com.alletia.flutter.player.controller.BasePlayerController

/**
 * Twitch 播放器（InAppWebView）：
 * - attachPlayerView 时绑定 player view 中的 WebView；
 * - detachPlayerView 时释放 WebView。
 */
class TwitchPlayerController : BasePlayerController {

    private var webView: InAppWebView? = null

    /**
     * A null context throws here.
     */
    constructor(context: Context?) : super(context!!) {
        logTag = "TwitchPlayerController"
    }

    override fun attachPlayerView(playerView: View, muted: Boolean) {
        webView = playerView.findViewById(PlayerIds.webView)
        webView!!.apply {
            // Options can be unset, so defaults are created before the flag is changed.
            if (null == options) {
                options = InAppWebViewOptions()
            }

            options.useWideViewPort = false
        }
    }

    override fun detachPlayerView() {
        webView?.let {
            releaseWebView(it)
            webView = null
        }
    }

    override fun loadVideo(url: String) {
        webView?.let { webView ->
            val parentUrl = "player.twitch.tv"
            // The url argument is used as the channel name and is encoded so that characters such
            // as & or spaces cannot break the query.
            val encodeUrl = Uri.encode(url)
            // parent and referrer both name the player host itself, and %s receives the encoded
            // channel.
            val playerUrl = String.format("https://player.twitch.tv/?channel=%s&parent=$parentUrl&referrer=$parentUrl", encodeUrl)

            webView.setBackgroundColor(Color.TRANSPARENT)
            webView.settings.userAgentString = "FUTUREM-MINE-APP"
            webView.loadUrl(playerUrl)
        }
    }

}
