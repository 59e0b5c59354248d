/*
 * Walks the XY launch flow that GRobot.showNativeView(PAGE) starts. The SDK asks the backend for
 * V2 package info at native/pack/nburl, can fall back to V1 at native/pack/url or to a local or
 * preloaded package, downloads the zip and reports the load to native/sdk/log/report. Each test
 * sets the backend's answers and the remote config before opening the page. It then waits on the
 * page's root view, a log line of XYBaseBusiness or a request. A page counts as loaded once its
 * Hippy engine has a root view.
 */
package com.tencent.grobot.biz

import Android
import android.os.Looper
import backend.BackendStandIn
import com.tencent.grobot.GAME
import com.tencent.grobot.PAGE
import com.tencent.grobot.PATH_ID
import com.tencent.grobot.PLAYER
import com.tencent.grobot.api.CoreActivity
import com.tencent.grobot.api.GRobot
import com.tencent.grobot.api.system.Encrypt
import com.tencent.grobot.givePage
import com.tencent.grobot.logs
import com.tencent.grobot.page
import com.tencent.grobot.pagePackage
import com.tencent.grobot.remote
import com.tencent.grobot.startGame
import com.tencent.grobot.ui.dialog.NBLoadingDialog
import md5
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The XY launch flow of a page: package info, the local package, downloads and the load report. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val backend = BackendStandIn()
    private val android = Android()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.stop()

    private fun awaitPage() = android.await { (android.activities.lastOrNull() as? CoreActivity)?.page()?.hippyEngine?.engineContext?.rootView != null }

    @Test
    fun v1AnswersWhenV2FailsAndTheLoadIsReported() {
        startGame(backend)
        backend.reply("pkg/page.zip", MockResponse().setBody(Buffer().write(pagePackage)))
        val url = "${backend.url()}/pkg/page.zip"
        // The V1 answer gives the package URL, its md5 and a version. No nburl reply is set here,
        // so only V1 gives package info, while the nburl request is still sent first.
        backend.reply("native/pack/url", JSONObject(mapOf("data" to JSONObject(mapOf("url" to url, "pack_md5" to md5(pagePackage), "version_no" to "3")))).toString())
        backend.reply("native/sdk/log/report", "{}")
        GRobot.showNativeView(PAGE)
        awaitPage()
        assertTrue(backend.requests().any { it.path!!.startsWith("/native/pack/nburl") })
        android.await { backend.requests().any { it.path == "/native/sdk/log/report" } }
        val report = JSONObject(backend.requests().single { it.path == "/native/sdk/log/report" }.body.readUtf8())
        // A successful load is reported as type 1005, with the download URL, the game, the player
        // and the URL's md5 as bundle id.
        assertEquals(1005, report.getInt("report_type"))
        assertEquals(url, report.getString("downloadUrl"))
        assertEquals(GAME, report.getString("game_id"))
        assertEquals(PLAYER, report.getString("open_id"))
        assertEquals(Encrypt.md5(url), report.getString("bundleId"))
        // the package is the page's from now on
        assertEquals(url, app.getSharedPreferences("settings_grobot", 0).getString("url_module_$PATH_ID", null))
    }

    @Test
    fun aV1AnswerThatIsNotJsonFallsBackToTheLocalPackage() {
        startGame(backend)
        // A long API timeout keeps the fetch timeout from firing first, so the log line can only
        // come from the V1 failure.
        remote("XYApiTimeout" to "60000")
        // A body that is not JSON makes the V1 loader fail.
        backend.reply("native/pack/url", "not json")
        GRobot.showNativeView(PAGE)
        android.await { logs("XYBaseBusiness").contains("v1 loader failed, use local package") }
    }

    @Test
    fun afterTheTimeoutThePreloadedPackageOpens() {
        startGame(backend)
        // the preloader left the page's package
        val url = "${backend.url()}/pkg/preloaded.zip"
        // Lays out a package the way the preloader keeps it: preload/<path id>/<md5 of URL>.zip,
        // plus the url and md5 keys it writes.
        File(app.filesDir, "grobot/preload/$PATH_ID/${Encrypt.md5(url)}.zip").apply { parentFile!!.mkdirs() }.writeBytes(pagePackage)
        app.getSharedPreferences("settings_grobot", 0).edit().putString("default_url_module_$PATH_ID", url)
            .putString("default_md5_module_$PATH_ID", md5(pagePackage)).commit()
        backend.givePage()
        // The nburl answer is held back 5 s, while XYApiTimeout below is 200 ms, so the fetch
        // times out first.
        backend.reply("native/pack/nburl", MockResponse().setHeadersDelay(5, TimeUnit.SECONDS).setBody("{}"))
        remote("XYApiTimeout" to "200")
        GRobot.showNativeView(PAGE)
        // the answer is late: the timeout passes on the SDK's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        android.await(3000) { android.activities.lastOrNull() is CoreActivity }
        assertTrue(logs("XYBaseBusiness").contains("Fetch timed out, jump now"))
        // Neither the preloaded URL nor the given package is downloaded: the zip already on disk
        // is opened.
        assertFalse(backend.requests().any { it.path == "/pkg/preloaded.zip" || it.path == "/pkg/page.zip" })
    }

    @Test
    fun aForcedUpdateWaitsBehindTheProgressDialog() {
        startGame(backend)
        // The package link carries forced=1.
        backend.givePage(forced = true)
        GRobot.showNativeView(PAGE)
        awaitPage()
        // By the time the page shows, the progress dialog has reached 100 and is closed.
        val dialog = ShadowDialog.getLatestDialog() as NBLoadingDialog
        assertEquals(100, dialog.progress)
        assertFalse(dialog.isShowing)
        // No globalCallback 1003 line is logged during the forced update.
        assertTrue(logs("GRobotNative").none { it.startsWith("globalCallback 1003") })
    }
}
