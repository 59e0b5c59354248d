/*
 * Plays a video inside a web view that loads the Facebook video embed page, rather than in a
 * native player. bindPlayerView must run first to capture the InAppWebView. Until then loadVideo
 * does nothing. releasePlayer passes the view to the base class's releaseWebView and clears it,
 * which returns the controller to that unbound state.
 */
package com.alletia.flutter.facebook

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebView
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebViewOptions
import com.alletia.flutter.ids.PlayerIds
import com.alletia.flutter.player.controller.BasePlayerController

/**
 * A null context fails at this !! before the base constructor runs.
 */
class FacebookPlayerController(context: Context?) : BasePlayerController(context!!) {
    private var webView: InAppWebView? = null

    init {
        playerName = "FacebookPlayerController"
    }

    override fun bindPlayerView(playerView: View, needAudioFocus: Boolean) {
        val webView = playerView.findViewById<InAppWebView>(PlayerIds.webView)
        this.webView = webView
        // Options are created when missing, so useWideViewPort can be set on them.
        if (webView!!.options == null) {
            webView!!.options = InAppWebViewOptions()
        }
        webView!!.options.useWideViewPort = false
    }

    override fun releasePlayer() {
        val view = webView ?: return
        releaseWebView(view)
        webView = null
    }

    override fun loadVideo(url: String) {
        val webView: InAppWebView = webView ?: return
        // Uri.encode escapes the whole video URL, so its own ? and & stay inside the href value
        // instead of splitting the embed page's query.
        val videoUrl = String.format(
                "https://www.facebook.com/plugins/video.php?href=%s&autoplay=true&allowfullscreen=true",
                Uri.encode(url),
        )
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.getSettings().setUserAgentString("Chrome/91.0.4472.114 Safari/537.36")
        webView.loadUrl(videoUrl)
    }
}
