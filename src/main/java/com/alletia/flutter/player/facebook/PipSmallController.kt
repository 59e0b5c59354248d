/*
 * Plays a Facebook video in the picture-in-picture window by loading Facebook's embedded video
 * plugin page into the web view found in the player layout. setupControls must run first, because
 * it captures the web view that loadVideo writes to and onPipRemoved disposes.
 */
package com.alletia.flutter.player.facebook

import android.content.Context
import android.net.Uri
import android.view.View
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebView
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebViewOptions
import com.alletia.flutter.im.IdRes
import com.alletia.flutter.overlay.PipPlayerController

/**
 * context!! throws if the caller passes null, so a non-null Context is required.
 */
class PipSmallController(context: Context?) : PipPlayerController(context!!) {
    private var webView: InAppWebView? = null

    init {
        tag = "FacebookPlayerController"
    }

    override fun setupControls(playerView: View, uiVisible: Boolean) {
        webView = playerView.findViewById(IdRes.webView)
        // !! throws if the layout has no view with IdRes.webView.
        webView!!.let {
            if (it.options == null) {
                it.options = InAppWebViewOptions()
            }
            // Wide viewport is turned off, so the page lays out to the view's own width.
            it.options?.useWideViewPort = false
        }
    }

    /**
     * Disposes and clears the web view, so loadVideo does nothing until setupControls runs again.
     */
    override fun onPipRemoved() {
        webView?.let {
            disposeWebView(it)
            webView = null
        }
    }

    override fun loadVideo(url: String) {
        webView?.let { webView ->
            val embedUrl = String.format("https://www.facebook.com/plugins/video.php?href=%s&autoplay=true&allowfullscreen=true", Uri.encode(url))
            // Color 0 is fully transparent ARGB, so whatever is behind the view shows until the
            // page paints.
            webView.setBackgroundColor(0) // make transparent
            webView.settings.userAgentString = "Chrome/91.0.4472.114 Safari/537.36"
            webView.loadUrl(embedUrl)
        }
    }
}
