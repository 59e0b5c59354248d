/*
 * Plays a YouTube video in the picture-in-picture window. It fills an HTML template asset with the
 * video id and options, loads the result into the layout's web view, and provides a mute button
 * that calls script functions in that page. setupControls sets the starting mute state, binds the
 * button and captures the web view. loadVideo depends on setupControls having run, and
 * onPipRemoved disposes the web view.
 */
package com.alletia.flutter.player.youtube

import android.content.Context
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.widget.ImageView
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebView
import com.alletia.common.log.Logger
import com.alletia.flutter.im.DrawableRes2 as DrawableRes
import com.alletia.flutter.im.IdRes
import com.alletia.flutter.overlay.PipPlayerController
import com.alletia.flutter.util.AssetUtil
import io.flutter.FlutterInjector

class YoutubePlayerController(context: Context?) : PipPlayerController(context!!) {

    private var webView: InAppWebView? = null
    private var muted = false

    init {
        tag = "YoutubePlayerController"
    }

    /**
     * Calls the page's mute() or unMute() based on the current state, then flips the state and the
     * icon so the icon shows the new state.
     */
    private fun onMuteClick(muteBtn: ImageView, view: View) {
        Logger.debug(tag, "pip click mute")
        webView!!.evaluateJavascript(if (muted) "unMute()" else "mute()", null, null)
        muted = !muted
        muteBtn.setImageResource(if (muted) DrawableRes.mute else DrawableRes.unmute)
    }

    override fun setupControls(playerView: View, uiVisible: Boolean) {
        // The starting mute state follows uiVisible: true starts muted, and loadVideo passes this
        // to the page as $isMute 1.
        muted = uiVisible
        val muteBtn: ImageView = playerView.findViewById(IdRes.mute)
        muteBtn.setImageResource(if (muted) DrawableRes.mute else DrawableRes.unmute)
        webView = playerView.findViewById(IdRes.webView)
        // The button is shown and wired only when the layout has a web view to receive the script
        // calls.
        if (webView != null) {
            muteBtn.visibility = View.VISIBLE
            playerView.findViewById<View>(IdRes.mute).setOnClickListener { view -> onMuteClick(muteBtn, view) }
        }
    }

    override fun onPipRemoved() {
        webView?.let {
            disposeWebView(it)
            webView = null
        }
    }

    override fun loadVideo(vid: String) {
        if (webView != null) {
            // The asset key is resolved through the Flutter loader, so the path matches where
            // Flutter packages its assets.
            val flutterKey = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset("assets/youtube_player.html")
            val html = AssetUtil.readAssetToString(getAppContext(), flutterKey)
            // Each $-prefixed key is placeholder text in the template, and each value is written
            // with toString, so muted becomes "1" and unmuted "0".
            val mm: Map<String, Any> = mapOf(
                    "\$sns_vid" to vid,
                    "\$enableCaption" to 3,
                    "\$autoPlay" to 1,
                    "\$startAt" to 0,
                    "\$endAt" to 0,
                    "\$captionLanguage" to "zh",
                    "\$isLive" to 1,
                    "\$isMute" to (if (muted) 1 else 0)
            )
            var resource = html
            // String.replace swaps every occurrence of a key. If the asset could not be read, html
            // is empty and the loaded page is empty too.
            mm.forEach { entry ->
                resource = resource.replace(entry.key, entry.value.toString())
            }

            // Page console output is forwarded to logcat under this controller's tag.
            webView!!.webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    Log.d(tag, "onConsoleMessage:${consoleMessage?.lineNumber()} : ${consoleMessage?.message()}")
                    return super.onConsoleMessage(consoleMessage)
                }
            }
            // The youtube.com base URL makes relative links and same-origin checks in the inline
            // page resolve against that site.
            webView!!.loadDataWithBaseURL("https://www.youtube.com", resource, "text/html", "utf8", "about:blank")

        }
    }
}
