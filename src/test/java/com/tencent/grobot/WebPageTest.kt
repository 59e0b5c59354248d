/*
 * Drives the SDK's web screens under Robolectric. Each test starts the game against the backend
 * and opens a web page, either straight through the isolated screen's open intent or through
 * GRobot.showNativeView. It then finds the WebView in that screen's view tree and checks, through
 * the WebView's shadow, the last URL it loaded. The galatea bridge is taken from the JavaScript
 * interfaces registered on that same WebView, so its calls act on the screen the test holds. The
 * backend is stopped after each test.
 */
package com.tencent.grobot

import Android
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import backend.BackendStandIn
import com.tencent.grobot.api.CoreActivity
import com.tencent.grobot.api.GRobot
import com.tencent.grobot.api.IsolateWebViewActivity
import com.tencent.grobot.common.GalateaJsInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The SDK's web pages: the isolated one and the "galatea" bridge that its script calls. */
@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    private val backend = BackendStandIn()
    private val android = Android()

    @After
    fun stop() = backend.stop()

    /** The web view on [screen]. */
    private fun webView(screen: android.app.Activity): WebView {
        // Depth-first search: a WebView is returned as it is, and a group is searched child by
        // child in order, so the first match wins. Any other view gives null.
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // Starting from the decor view covers the whole window. The !! makes the test fail at once
        // if no WebView is there.
        return find(screen.window.decorView)!!
    }

    @Test
    fun theIsolatedPageShowsItsUrlAndItsScriptClosesIt() {
        startGame(backend)
        android.open(IsolateWebViewActivityImpl.getOpenIntent(RuntimeEnvironment.getApplication(), "page.example/help", true, true))
        val page = android.activities.last() as IsolateWebViewActivity
        val web = shadowOf(webView(page))
        assertEquals("http://page.example/help", web.lastLoadedUrl)

        // The bridge is looked up by the name GalateaJsInterface reports and is called as the
        // page's script would call it: method, argument, callback name.
        val galatea = web.getJavascriptInterface(GalateaJsInterface.getName()) as GalateaJsInterface
        val close = page.findViewById<ImageView>(R.id.iv_close)
        // The argument is read as a flag: "0" hides the close icon as INVISIBLE, so it keeps its
        // space, and "true" shows it again.
        galatea.call("showCloseIcon", "0", "cb")
        assertEquals(View.INVISIBLE, close.visibility)
        galatea.call("showCloseIcon", "true", "cb")
        assertEquals(View.VISIBLE, close.visibility)
        // The script's close call finishes the screen itself.
        galatea.call("close", "", "cb")
        assertTrue(page.isFinishing)
    }

    @Test
    fun aWebPageOpensInItsOwnScreenOrOverTheSdksScreen() {
        startGame(backend)
        // The open mode is passed as the enum's ordinal. WebPage opens the isolated screen, and
        // WebLayer below opens the URL over the SDK's CoreActivity.
        GRobot.showNativeView(Logger.GalateaOpenMode.WebPage.ordinal, "https://page.example/faq")
        // The screen starts later, not within this call, so the test waits for it before looking
        // for its WebView.
        android.await { android.activities.lastOrNull() is IsolateWebViewActivity }
        assertEquals("https://page.example/faq", shadowOf(webView(android.activities.last())).lastLoadedUrl)

        GRobot.showNativeView(Logger.GalateaOpenMode.WebLayer.ordinal, "https://page.example/news")
        android.await { android.activities.lastOrNull() is CoreActivity }
        val layer = android.activities.last() as CoreActivity
        assertEquals("https://page.example/news", shadowOf(webView(layer)).lastLoadedUrl)
        // The layer's own close button finishes the CoreActivity.
        layer.findViewById<ImageView>(R.id.iv_close).performClick()
        assertTrue(layer.isFinishing)
    }
}
