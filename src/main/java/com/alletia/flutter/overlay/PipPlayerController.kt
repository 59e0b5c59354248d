/*
 * Base class for picture-in-picture video overlays added as their own window through the
 * WindowManager. showPipPlayVideo clears any earlier overlay and inflates the pip_player layout.
 * It lets the subclass set up controls and load the URL, wires close, drag, return-to-page and
 * tap-to-toggle handlers, then adds the view. removePipVideo takes the view down and calls
 * onPipRemoved. At most one overlay is held in pipVideoView at a time, and a main-looper handler
 * hides the control bar three seconds after it is shown.
 */
package com.alletia.flutter.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebView
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebViewOptions
import com.alletia.common.log.Logger2
import com.alletia.flutter.CyrirenSDK
import com.alletia.flutter.im.DimenRes
import com.alletia.flutter.im.IdRes
import com.alletia.flutter.im.LayoutRes
import com.alletia.flutter.pip.view.CoverView
import com.alletia.flutter.pip.view.PositionUpdateListener
import com.alletia.flutter.player.facebook.PipSmallController
import com.alletia.flutter.player.twitch.TwitchPlayerController
import com.alletia.flutter.player.youtube.YoutubePlayerController
import com.alletia.flutter.util.OverlayPermissionHelper

abstract class PipPlayerController(context: Context) {
    /**
     * Log tag used by every log call here; subclasses can replace it.
     */
    protected var tag = "BasePlayerController"
    private var windowManager: WindowManager
    /**
     * Control bar inside the overlay: shown or hidden by taps on the cover view, and hidden again
     * by the handler.
     */
    private var videoControllerView: View? = null
    private var pipVideoView: View? = null

    private val appContext: Context = context.applicationContext ?: context

    init {
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    protected fun getAppContext(): Context {
        return appContext
    }

    /**
     * Disposes the web view's clients and bridge, then destroys it once about:blank has loaded.
     */
    fun disposeWebView(webView: InAppWebView) {
        webView.inAppWebViewChromeClient.dispose()
        webView.inAppWebViewClient.dispose()
        webView.javaScriptBridgeInterface.dispose()
        webView.webChromeClient = WebChromeClient()
        // The replacement client destroys the web view only when about:blank finishes loading, so
        // destruction waits until the earlier clients and bridge are disposed and JavaScript is
        // off.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                webView.dispose()
                webView.destroy()
            }
        }
        with(webView.settings) {
            javaScriptEnabled = false
        }
        webView.loadUrl("about:blank")
    }

    protected abstract fun onPipRemoved()

    /**
     * With no overlay held it only logs. If removal throws, the error is logged and onPipRemoved
     * is skipped, but the reference is still cleared below.
     */
    fun removePipVideo() {
        Logger2.info(tag, "removePipPlayVideo: mPipVideoView=$pipVideoView")
        pipVideoView?.let {
            try {
                windowManager.removeViewImmediate(it)
                pipVideoView = null
                onPipRemoved()
            }catch (th:Throwable){
                io.flutter.Log.e(tag,"removePipPlayVideo",th)
            }
        }
        pipVideoView = null
    }

    fun showPipPlayVideo(
        playUrl: String,
        feedId: String?,
        muted: Boolean,
        hardwareAcceleration: Boolean?,
        args: Map<*, *>
    ) {
        Logger2.info(tag,"showPipPlayVideo: playUrl=$playUrl")
        // Removes any previous overlay so only one is shown. When removal succeeds the reference
        // is cleared and onPipRemoved runs.
        pipVideoView?.let {
            try {
                windowManager.removeViewImmediate(it)
                pipVideoView = null
                onPipRemoved()
            } catch (e: Exception) {
                //ignore it
            }
        }
        try {
            val type = OverlayPermissionHelper.getOverlayWindowType(appContext)
            // -1 means no overlay window type is usable; nothing is shown.
            if (-1 == type) {
                return
            }
            // Inflated with the application context and no parent because the view becomes the
            // root of its own window.
            pipVideoView = LayoutInflater.from(appContext)
                .inflate(LayoutRes.pip_player, null, false)

            if (pipVideoView == null) return
            videoControllerView = pipVideoView!!.findViewById(IdRes.video_controller_view)
            setupControls(pipVideoView!!, muted)
            // The drag listener captures this same params object, so each drag changes it in place
            // and re-applies it to the window.
            val mParams = WindowManager.LayoutParams()
            val webView = pipVideoView!!.findViewById<InAppWebView>(IdRes.webView)
            if (webView.options == null) {
                webView.options = InAppWebViewOptions()
            }
            // Lets the page start playback without a user tap.
            webView.options.mediaPlaybackRequiresUserGesture = false
            webView.prepare()
            pipVideoView!!.findViewById<View>(IdRes.close).setOnClickListener {
                removePipVideo()
            }

            val coverView: CoverView = pipVideoView!!.findViewById(IdRes.cover_view)
            coverView.setOnPositionUpdateListener(object: PositionUpdateListener {
                override fun onPositionChanged(dx: Float, dy: Float) {
                    // With BOTTOM|RIGHT gravity, x and y are offsets from the bottom-right corner,
                    // so deltas are subtracted; a 10 px drag to the right lowers x by 10 and moves
                    // the window right.
                    mParams.x -= dx.toInt()
                    mParams.y -= dy.toInt()
                    windowManager.updateViewLayout(pipVideoView, mParams);
                }
            })
            pipVideoView!!.findViewById<View>(IdRes.pip_revert).setOnClickListener {
                webView.evaluateJavascript("stopVideo()", null, null)

                val sb = StringBuilder("codev://cyriren/live_detail?")
                for ((key, value) in args) {
                    sb.append(Uri.encode(key.toString())).append("=").append(Uri.encode(value.toString())).append("&")
                }
                Logger2.info(tag,"showPipPlayVideo: path=$sb")
                CyrirenSDK.instance.launchSdkPage(appContext, sb.toString())
                removePipVideo()
            }
            coverView.setOnClickListener {
                // Each tap flips the control bar. Showing it queues message 4 to hide it after
                // 3000 ms, and hiding it cancels any pending hide.
                videoControllerView!!.visibility = if (videoControllerView!!.visibility == View.VISIBLE) View.GONE else View.VISIBLE;
                if (videoControllerView!!.visibility == View.VISIBLE) {
                    handler.sendEmptyMessageDelayed(4, 3000)
                } else {
                    handler.removeMessages(4)
                }
            }

            loadVideo(playUrl)

            // The window is not focusable and not touch-modal, so key input and touches outside
            // its bounds go to whatever lies beneath.
            mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            mParams.format = PixelFormat.TRANSPARENT
            mParams.gravity = Gravity.BOTTOM or Gravity.RIGHT
            // Starts at pip_position_margin from the bottom-right corner, with the fixed
            // pip_player width and height.
            mParams.x = appContext.resources.getDimensionPixelSize(DimenRes.pip_position_margin)
            mParams.y = appContext.resources.getDimensionPixelSize(DimenRes.pip_position_margin)
            mParams.width = appContext.resources.getDimensionPixelSize(DimenRes.pip_player_width)
            mParams.height = appContext.resources.getDimensionPixelSize(DimenRes.pip_player_height)
            mParams.type = type
            // A null value leaves the web view's layer type unchanged.
            if (hardwareAcceleration != null) {
                if (hardwareAcceleration) {
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }else {
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }
            // The view is added only after every handler is wired; an exception anywhere in this
            // block is logged rather than thrown.
            windowManager.addView(pipVideoView, mParams)
        }catch (e: Exception){
            io.flutter.Log.e(tag,"showPipPlayVideo",e)
        }

    }

    protected abstract fun setupControls(contentView: View, muted: Boolean)

    protected abstract fun loadVideo(playUrl: String)

    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                4 -> {
                    videoControllerView?.apply {
                        visibility = View.GONE
                    }
                }
                else -> {}
            }
        }
    }

    companion object Factory {
        /**
         * Maps 1 to the YouTube controller, 2 to Twitch and 3 to PipSmallController; any other
         * pipType returns null.
         */
        fun createController(context: Context, pipType: Int): PipPlayerController? {
            when (pipType) {
                1 -> return YoutubePlayerController(context)
                2 -> return TwitchPlayerController(context)
                3 -> return PipSmallController(context)
            }
            return null
        }
    }
}
