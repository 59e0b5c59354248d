/*
 * Exercises the SDK's Hippy components and its core native module as a page's script would,
 * without running any script. Before each test the game starts and opens PAGE, and the test keeps
 * the page's CoreActivity and Hippy engine. Views are made and changed through the engine's render
 * manager: createNode takes an id, a parent id (0 here), a component name and props, then
 * updateNode changes props and dispatchUIFunction calls a view's function. Whatever the components
 * send to the script is read from the EventDispatcher module's received list, in order. The main
 * looper is moved on by hand wherever a component animates or posts work.
 */
package com.tencent.grobot.nb.component

import Android
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import backend.BackendStandIn
import com.tencent.grobot.api.CoreActivity
import com.tencent.grobot.logs
import com.tencent.grobot.openPage
import com.tencent.grobot.page
import com.tencent.grobot.startGame
import com.tencent.grobot.webview.NBWebViewBase
import com.tencent.grobot_hippy.mtt.hippy.HippyEngine
import com.tencent.grobot_hippy.mtt.hippy.common.HippyMap
import com.tencent.grobot_hippy.mtt.hippy.modules.Promise
import com.tencent.grobot_hippy.mtt.hippy.modules.javascriptmodules.EventDispatcher
import com.tencent.grobot_hippy.mtt.hippy.uimanager.RenderManager
import com.tencent.up.nb.core.hippyext.view.HippyImageViewEx
import com.tencent.up.nb.core.utils.FileUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The SDK's components and native module on a page, as the page's script uses them. */
@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    private val backend = BackendStandIn()
    private val android = Android()
    /**
     * Set in openPage before each test, from the screen the page opened on.
     */
    private lateinit var screen: CoreActivity
    private lateinit var engine: HippyEngine
    /**
     * Getters, so they read the engine of the current test.
     */
    private val render get() = engine.engineContext.renderManager
    /**
     * The events sent to the script, as key and value pairs, oldest first.
     */
    private val events get() = engine.engineContext.moduleManager.getJavaScriptModule(EventDispatcher::class.java).received

    @Before
    fun openPage() {
        startGame(backend)
        screen = android.openPage(backend)
        engine = screen.page()!!.hippyEngine
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun theWebViewLoadsItsPageAndSendsItsJumpsOut() {
        val view = render.createNode(1, 0, "NBWebView", mapOf("bgColor" to "#FF0000", "pageUrl" to "page.example/a",
            "jumpList" to """[{"prefix":"app://","errUrl":"https://page.example/err"}]""")) as NBWebViewBase
        // The component holds its WebView as its first child.
        val web = shadowOf((view as ViewGroup).getChildAt(0) as WebView)
        assertEquals("http://page.example/a", web.lastLoadedUrl)
        assertEquals(Color.RED, web.backgroundColor)
        // An empty bgColor is accepted. loadPage then loads a full URL exactly as given.
        render.updateNode(1, mapOf("bgColor" to ""))
        render.dispatchUIFunction(1, "loadPage", listOf("https://page.example/b"))
        assertEquals("https://page.example/b", web.lastLoadedUrl)
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("app://open?x=1")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client takes over the link, returning true, and starts an activity whose data is
        // that URI.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(view.getChildAt(0) as WebView, link))
        assertEquals(Uri.parse("app://open?x=1"), shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data)
    }

    @Test
    fun theAnimatedImageShowsThePackagesFrames() {
        // The frames are file names inside the page package, and star.png is one of its files.
        val image = render.createNode(2, 0, "XYAnimatedImageView", mapOf("images" to """{"images":["star.png","star.png"]}""",
            "animating" to true, "repeatCount" to 2)) as XYAnimatedImageView
        // The first frame is set later, so the test waits for the drawable.
        android.await { image.drawable != null }
    }

    @Test
    fun theTextRevealsItselfAndTellsWhenDone() {
        // A text node with a reveal of 200 ms and xyContentComplete set, made as the SDK's
        // animated text view.
        val text = render.createNode(3, 0, "Text", mapOf("text" to "Hello there", "fontSize" to 16,
            "xyAnimationDuration" to 200, "xyContentComplete" to true)) as XYAnimatedTextView
        val node = RenderManager.getRenderNode(text) as XYAnimatedTextRenderNode
        assertEquals("Hello there", node.component.textLayout.text.toString())
        assertTrue(node.isAnimating)
        // Moving the main looper on 250 ms passes the 200 ms reveal. Exactly one xyAnimationDone
        // event with id 3 follows, and the node stops animating.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertEquals(mapOf("id" to 3), events.single { it.key == "xyAnimationDone" }.value)
        assertTrue(!node.isAnimating)

        // a new duration while revealing tells nothing until the new end
        val longer = RenderManager.getRenderNode(render.createNode(8, 0, "Text", mapOf("text" to "Hello there", "fontSize" to 16,
            "xyAnimationDuration" to 200, "xyContentComplete" to true))) as XYAnimatedTextRenderNode
        // Raising the duration to 400 ms mid-reveal moves the end: no event has come for id 8 yet,
        // and after 450 ms there is exactly one.
        render.updateNode(8, mapOf("xyAnimationDuration" to 400))
        assertTrue(longer.isAnimating && events.none { it.value == mapOf("id" to 8) })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450))
        assertEquals(1, events.count { it.value == mapOf("id" to 8) })

        // a text without a font size still draws while revealing
        val plain = render.createNode(9, 0, "Text", mapOf("text" to "Hello there", "xyAnimationDuration" to 2000)) as XYAnimatedTextView
        // This text has no fontSize. It is laid out at 300x50 and drawn onto a bitmap mid-reveal,
        // and that draw must not throw.
        plain.layout(0, 0, 300, 50)
        plain.draw(Canvas(Bitmap.createBitmap(300, 50, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun theTextInputAndTheImageAreTheSdksViews() {
        // TextInput and Image are made as the SDK's own view classes, and the casts fail
        // otherwise.
        val input = render.createNode(4, 0, "TextInput", mapOf("value" to "typed")) as XYEditText
        assertEquals("typed", input.text.toString())
        // The image source is star.png inside the unpacked page package.
        val star = "file://" + FileUtil.getLocalNBPackagePath() + "/star.png"
        val image = render.createNode(7, 0, "Image", mapOf("src" to star, "decodeFormat" to "ARGB8888")) as HippyImageViewEx
        assertNotNull(image.drawable)
    }

    @Test
    fun theDraggableClientMovesOnlyOnceTheScriptStartsTheDrag() {
        // The client is made with boundaryLimit on.
        val client = render.createNode(5, 0, "XYDraggableClient", mapOf("boundaryLimit" to true)) as XYDraggableClient
        fun touch(action: Int, x: Float, y: Float) =
            client.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
        // Without startDragClient, this gesture moves nothing and sends no drag events.
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_MOVE, 30f, 25f)
        touch(MotionEvent.ACTION_UP, 30f, 25f)
        assertTrue(events.none { it.key.startsWith("drag") })

        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        // Called after DOWN and before MOVE. The move of (20, 15) from the down point then moves
        // the client by that much, and dragOffset then dragEnd are sent.
        render.dispatchUIFunction(5, "startDragClient", emptyList())
        touch(MotionEvent.ACTION_MOVE, 30f, 25f)
        touch(MotionEvent.ACTION_UP, 30f, 25f)
        assertEquals(20f, client.x)
        assertEquals(15f, client.y)
        assertEquals(listOf("dragOffset", "dragEnd"), events.map { it.key })
        // dragEnd's value carries the whole offset of the drag.
        assertEquals(mapOf("dragOffset" to mapOf("x" to 20f, "y" to 15f)), events.last().value)
    }

    @Test
    fun theRadarChartDrawsItsConfig() {
        // values is a JSON array inside a string, so three values give three points. The colours
        // are given as #RRGGBB.
        val chart = render.createNode(6, 0, "XYRadarChart", mapOf("config" to
            """{"values":"[0.5,1,0.8]","contentColor":"#FF0000","bgLineColor":"#00FF00","contentAlpha":128}""")) as XYRadarChart
        // The config takes effect on the main looper, so it is idled before reading the point
        // count.
        shadowOf(Looper.getMainLooper()).idle()
        // The point count is private, so it is read by reflection.
        assertEquals(3, XYRadarChart::class.java.getDeclaredField("mPointCount").apply { isAccessible = true }.getInt(chart))
        chart.layout(0, 0, 300, 200)
        chart.draw(Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)))
        // a bad value leaves the chart as it was
        render.updateNode(6, mapOf("config" to """{"values":"[0.5,abc,0.8,0.9]"}"""))
        shadowOf(Looper.getMainLooper()).idle()
        chart.draw(Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)))
        // a colour it can't read leaves the values to be set
        render.updateNode(6, mapOf("config" to """{"contentColor":"#FFF","values":"[0.5,1,0.8,0.9]"}"""))
        shadowOf(Looper.getMainLooper()).idle()
        // The four values were applied despite the short colour, giving four points.
        assertEquals(4, XYRadarChart::class.java.getDeclaredField("mPointCount").apply { isAccessible = true }.getInt(chart))
    }

    @Test
    fun theCoreModuleAnswersItsVersionAndLogs() {
        val version = Promise()
        // The module answers through the promise: the core version is 1.
        engine.engineContext.moduleManager.callNativeMethod("JsCommonCoreModule", "getNBCoreVersion", version)
        assertEquals(1, version.value)
        // The log method writes the map's msg under the Weblog tag.
        engine.engineContext.moduleManager.callNativeMethod("JsCommonCoreModule", "log", HippyMap().apply { pushString("msg", "from the page") })
        assertEquals("from the page", logs("Weblog").last())
    }
}
