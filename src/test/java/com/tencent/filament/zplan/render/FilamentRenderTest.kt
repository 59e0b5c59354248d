/*
 * Drives the rendering classes on Robolectric with the host's proxies registered: a native render,
 * a JS app, the AI avatar controller and the native downloader. Each test hands a view its surface
 * by hand. It then waits with awaitMain until a callback, a list or the host's logs show the
 * result. Finally it reads back what the viewer, the JS side or the backend received.
 */
package com.tencent.filament.zplan.render

import android.graphics.SurfaceTexture
import android.view.TextureView
import awaitMain
import backend.BackendStandIn
import com.tencent.filament.FilamentHost
import com.tencent.filament.FilamentHost.CDN
import com.tencent.filament.zplan.FilamentConstant
import com.tencent.filament.zplan.IAnimationListener
import com.tencent.filament.zplan.ReloadAvatarListener
import com.tencent.filament.zplan.data.RenderSize
import com.tencent.filament.zplan.engine.FilamentNativeJsApp
import com.tencent.filament.zplan.listener.IJsEventListener
import com.tencent.filament.zplan.render.impl.FilamentJSApp
import com.tencent.filament.zplan.render.impl.FilamentNativeRender
import com.tencent.filament.zplan.statistic.Step
import com.tencent.filament.zplan.view.controller.GYAIAvatarController
import com.tencent.filament.zplan.view.controller.GYFZPlanController
import com.tencent.filament.zplanservice.cpp.ZPlanFilamentDownloader
import com.tencent.filament.zplanservice.proxy.api.IFilamentLoadSoProxy
import com.tencent.filament.zplanservice.proxy.core.ProxyManager
import com.tencent.filament.zplanservice.util.log.FLog
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FilamentRenderTest {
    private val backend = BackendStandIn()
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = FilamentHost.start(backend)

    @After
    fun tearDown() = backend.stop()

    /** The view gets its surface, as Android gives it once the view is laid out. */
    private fun showSurface(view: TextureView) = view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(1), 64, 48)

    @Test
    fun nativeRenderPassesItsCallsToTheViewerAndReportsTheReload() {
        val render = FilamentNativeRender("/filamat", 30)
        // Hands the view a 64 x 48 surface, which comes back as the viewer's "updateViewport 64 x
        // 48" call.
        showSurface(render.getView(context) as TextureView)
        // A real gltf file in the cache folder, so the path given to loadAnimation exists.
        val idle = File(FilamentHost.cacheDir, "idle.gltf").apply { writeText("{}") }
        render.loadAnimation(idle.path, 1, true)
        render.setAnimationListener(object : IAnimationListener {
            override fun playAnimation(millis: Long) = Triple(1, 0.5, true)
        })
        render.updateAvatar(hashMapOf("hair" to "/hair.gltf"))
        // Set by the success callback that awaitMain waits for.
        var steps: Map<String, Step>? = null
        render.reloadAvatar(object : ReloadAvatarListener {
            override fun success(timeInfo: MutableMap<String, Step>?) {
                steps = timeInfo
            }
        })
        render.onResume()
        awaitMain { steps != null }
        assertTrue(steps!!.keys.containsAll(listOf("updateAvatar", "reloadAvatar", "delayFrame")))
        // Each call the viewer received, in the string form asserted below; the avatar map appears
        // in its toString form.
        val calls = render.filamentViewer!!.calls
        assertTrue(calls.containsAll(listOf("updateViewport 64 x 48", "updateAvatar {hair=/hair.gltf}", "reloadAvatar")))
        render.onDestroy()
    }

    @Test
    fun jsAppStartsItsEntryOnTheViewAndPassesEvents() {
        val bundle = File(FilamentHost.cacheDir, "bundle")
        // Writes an entry file, named as SQUARE_MAP, into the bundle folder given to the app.
        File(bundle, FilamentConstant.ENTRY.SQUARE_MAP).apply { parentFile!!.mkdirs() }.writeText("// scene")
        val app = FilamentJSApp("$CDN/bundle.zip", bundle.path, 30)
        val events = CopyOnWriteArrayList<String>()
        app.addEventListener(FilamentConstant.FILAMENT_NATIVE_EVENT_FIRST_RENDER, object : IJsEventListener {
            override fun onEvent(type: String, data: String?) {
                // The event data is JSON whose entry field names the entry that rendered.
                events += "$type " + JSONObject(data!!).getString("entry")
            }
        })
        // The same 64 x 48 surface comes back as the onViewportSizeChanged event checked below.
        showSurface(app.getView(context, true) as TextureView)
        app.startWithEntry(FilamentConstant.ENTRY.SQUARE_MAP)
        app.dispatch(FilamentConstant.FILAMENT_NATIVE_EVENT_THEME_CHANGED, """{"dark":true}""")
        app.onResume()
        awaitMain { events.isNotEmpty() }
        app.onPause()
        assertEquals("onFirstFrameRenderEnd ${FilamentConstant.ENTRY.SQUARE_MAP}", events.single())
        // jsApp is private, so reflection reads it to see what was dispatched.
        val jsApp = FilamentJSApp::class.java.getDeclaredField("jsApp").apply { isAccessible = true }.get(app) as FilamentNativeJsApp
        assertEquals(listOf("onViewportSizeChanged" to """{"width":64,"height":48}""", "onThemeChanged" to """{"dark":true}"""), jsApp.dispatched)
        app.onDestroy()
    }

    @Test
    fun aiAvatarControllerReportsEachAvatarItSets() {
        // Loads the native library through the host's proxy before the controller is made.
        ProxyManager.get(IFilamentLoadSoProxy::class.java)!!.loadSo(null)
        val controller = GYAIAvatarController(RenderSize(64, 64))
        val results = CopyOnWriteArrayList<Pair<Int, Int>>()
        controller.loadAvatarListener = object : GYFZPlanController.LoadAvatarListener {
            override fun onSetAvatarResult(result: Int, requestId: Int) {
                results += result to requestId
            }
        }
        controller.init()
        // cacheDir exists, so request 1 gets result 0.
        controller.setAvatarWithResourceDirectory(FilamentHost.cacheDir.path, 1)
        awaitMain { results.size == 1 }
        // a folder that is not there fails
        controller.setAvatarWithResourceDirectory("/no/avatar", 2)
        awaitMain { results.size == 2 }
        assertEquals(listOf(0 to 1, -1 to 2), results)
        controller.destroy()
    }

    @Test
    fun nativeDownloadsGoThroughTheHostAndAnswerTheNativeSide() {
        ProxyManager.get(IFilamentLoadSoProxy::class.java)!!.loadSo(null)
        FilamentHost.serve("$CDN/native/scene.zip", "a.txt" to "A")
        val dir = File(FilamentHost.cacheDir, "native").apply { mkdirs() }
        // Headers travel as a JSON string, and 42 is the callback id that the log line repeats.
        ZPlanFilamentDownloader.download("$CDN/native/scene.zip", dir.path, """{"X-Scene":"1"}""", 42)
        // The file path is the save folder plus scene.zip, the name the download proxy takes from
        // the url.
        awaitMain { FilamentHost.logs.any { "onDownloadResponse callback:42, statusCode:200, filePath:$dir/scene.zip" in it } }
        assertEquals("1", backend.requests().last().getHeader("X-Scene"))
        // none.zip is not served: the 404 gives a null path, because get writes a file only on a
        // 200.
        ZPlanFilamentDownloader.download("$CDN/native/none.zip", dir.path, "{}", 43)
        awaitMain { FilamentHost.logs.any { "onDownloadResponse callback:43, statusCode:404, filePath:null" in it } }
    }

    @Test
    fun logsGoToTheHostsDelegateAlone() {
        FLog.w("FilamentRenderTest", "to the host")
        assertTrue("WARN FilamentRenderTest: to the host" in FilamentHost.logs)
        // Nothing reached the platform log for this tag.
        assertTrue(ShadowLog.getLogsForTag("FilamentRenderTest").isEmpty())
    }
}
