/*
 * Robolectric tests for the NB page container and its bundle manager ResManager, run against a
 * local backend that serves zipped bundles. Each test starts the game against that backend. It
 * then either opens a container and waits for its monitor codes, or drives ResManager directly and
 * checks the unzipped folder, the cache and the server's request log. ResManager is reached
 * through getInstance in every test, and the backend is stopped after each one.
 */
package com.tencent.up.nb.core

import Android
import androidx.fragment.app.FragmentActivity
import backend.BackendStandIn
import com.tencent.grobot.PATH_ID
import com.tencent.grobot.api.system.Encrypt
import com.tencent.grobot.logs
import com.tencent.grobot.openPage
import com.tencent.grobot.page
import com.tencent.grobot.pagePackage
import com.tencent.grobot.startGame
import com.tencent.up.nb.core.resdownload.IResDealResultListener
import com.tencent.up.nb.core.resdownload.ResManager
import com.tencent.grobot.api.system.HTTPS
import md5
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import zipOf
import java.io.File
import java.util.concurrent.TimeUnit

/** The NB container (NBCoreInit, NBBaseFragment, NBBaseContainer) and its bundles (ResManager). */
@RunWith(RobolectricTestRunner::class)
class ContainerTest {
    /**
     * One backend per test instance; stop shuts the server down after each test.
     */
    private val backend = BackendStandIn()
    private val android = Android()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.stop()

    /**
     * Registers the bytes as the reply for the path and returns the full URL: pkg/bad.zip becomes
     * <backend url>/pkg/bad.zip, as url() has no trailing slash.
     */
    private fun serve(path: String, bytes: ByteArray): String {
        backend.reply(path, MockResponse().setBody(Buffer().write(bytes)))
        return "${backend.url()}/$path"
    }

    /**
     * Opening a page makes the engine's root view the container's first child, and the native log
     * shows globalCallback 2001 and 2000.
     */
    @Test
    fun thePageRunsInTheEngineAndTheGameHearsTheMonitorCodes() {
        startGame(backend)
        val screen = android.openPage(backend)
        val container = screen.page()!!.view as NBBaseContainer
        assertEquals(container.hippyRootView, container.getChildAt(0))
        // Only 2001 is waited for; 2000 is checked afterwards without waiting, so it must already
        // be logged by then.
        android.await { logs("GRobotNative").contains("globalCallback 2001 ") }
        assertTrue(logs("GRobotNative").contains("globalCallback 2000 "))
    }

    @Test
    fun aBundleThatCannotBeUsedGivesItsCode() {
        startGame(backend)
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val codes = ArrayList<Int>()
        // Each open builds a container from the URL, the expected md5 and the URL's last segment,
        // records every monitor code into codes and becomes the host's content view.
        fun open(url: String, md5: String) = NBBaseContainer.newInstance(host, NBStartupInfo(url, md5, "", "0", 0, url.substringAfterLast('/'), "", false))
            .apply { setMonitorListener { code, _ -> codes += code } }
            .also { host.setContentView(it) }
        // No reply is registered for this path, so the backend answers 404 and the container
        // reports 1004.
        open("${backend.url()}/pkg/missing.zip", "")
        android.await { codes.isNotEmpty() }
        assertEquals(listOf(1004), codes)

        codes.clear()
        // A real package with an md5 that does not match its bytes gives 1007.
        open(serve("pkg/bad.zip", pagePackage), "0123456789abcdef0123456789abcdef")
        android.await { codes.isNotEmpty() }
        assertEquals(listOf(1007), codes)

        codes.clear()
        val noConfig = zipOf("index.android.js" to "// page")
        // A package whose md5 matches but which has no module_config.json gives 1003.
        open(serve("pkg/noconfig.zip", noConfig), md5(noConfig))
        android.await { codes.isNotEmpty() }
        assertEquals(listOf(1003), codes)

        codes.clear()
        val newer = zipOf("module_config.json" to """{"moduleId":"assistant","miniSdkVersion":2}""", "vendor.android.js" to "", "index.android.js" to "")
        // A config with miniSdkVersion 2 and both entry files gives 1000.
        open(serve("pkg/newer.zip", newer), md5(newer))
        android.await { codes.isNotEmpty() }
        assertEquals(listOf(1000), codes)
    }

    @Test
    fun bundlesAreDownloadedCheckedUnzippedAndThenServedFromTheCache() {
        startGame(backend)
        val url = serve("pkg/page.zip", pagePackage)
        val finished = ArrayList<Pair<Int, String>>()
        ResManager.getInstance().addListener(object : IResDealResultListener {
            override fun onResDownloadFinish(downloadUrl: String, status: Int, path: String) { finished += status to path }
            override fun onResDownloadProgress(downloadUrl: String, now: Long, max: Long) {}
        })
        // The first call finds no bundle ready, returns null and starts the download; the listener
        // then reports status 0 with the unzipped folder.
        assertNull(ResManager.getInstance().checkAndDownloadRes(url, md5(pagePackage), PATH_ID, true))
        android.await { finished.isNotEmpty() }
        // The folder is jsbundle/<PATH_ID>/<md5 of the URL>, and the URL's md5 is kept as the
        // local md5 for that id.
        val folder = ResManager.getInstance().getLocalResPath("jsbundle", "$PATH_ID/${Encrypt.md5(url)}")
        assertEquals(0 to folder, finished.single())
        assertTrue(File(folder, "index.android.js").exists())
        assertEquals(Encrypt.md5(url), ResManager.getInstance().getLocalResMD5("jsbundle", PATH_ID))

        // The second call finds the folder and returns module id "assistant", that path and
        // vendor.android.js as the base entry.
        val cached = ResManager.getInstance().checkAndDownloadRes(url, md5(pagePackage), PATH_ID, true)!!
        assertEquals("assistant", cached.moduleId)
        assertEquals(folder, cached.path)
        assertEquals("vendor.android.js", cached.baseEntry)
        // Exactly one request for the package across both calls, so the second was served from the
        // cache.
        assertEquals(1, backend.requests().count { it.path == "/pkg/page.zip" })
    }

    @Test
    fun aPresetBundleStandsInForTheDownload() {
        startGame(backend)
        val url = "${backend.url()}/pkg/preset.zip"
        // A zip placed under grobot/preload/<PATH_ID>/<md5 of the URL>.zip counts as preloaded
        // when its bytes match the md5; once it is used, checkAndDownloadRes returns a bundle and
        // the server sees no request.
        File(app.filesDir, "grobot/preload/$PATH_ID/${Encrypt.md5(url)}.zip").apply { parentFile!!.mkdirs() }.writeBytes(pagePackage)
        assertTrue(ResManager.getInstance().isBundlePackagePreloaded(url, md5(pagePackage), PATH_ID))
        assertTrue(ResManager.getInstance().usePreloadBundleIfPossible(url, md5(pagePackage), PATH_ID))
        assertNotNull(ResManager.getInstance().checkAndDownloadRes(url, md5(pagePackage), PATH_ID, true))
        assertTrue(backend.requests().none { it.path == "/pkg/preset.zip" })
    }

    @Test
    fun aDownloadOfAUrlInProgressIsWaitedFor() {
        startGame(backend)
        // The reply is held back 300 ms, so the first download is still running when ResManager
        // asks for the same URL.
        backend.reply("pkg/page.zip", MockResponse().setBody(Buffer().write(pagePackage)).setBodyDelay(300, TimeUnit.MILLISECONDS))
        val url = "${backend.url()}/pkg/page.zip"
        // The count of package requests when the first download answered; 1 shows ResManager did
        // not fetch the URL a second time.
        var requestsWhenTheFirstEnded = -1
        HTTPS.download(url, File(app.cacheDir, "other.zip").path, object : HTTPS.BaseListener() {
            override fun onHttpResponse(code: Int, msg: String) { requestsWhenTheFirstEnded = backend.requests().count { it.path == "/pkg/page.zip" } }
        })
        // Waits until HTTPS lists the URL as being downloaded.
        android.await { HTTPS.has(url) }
        // Int.MIN_VALUE marks that no result has come yet.
        var state = Int.MIN_VALUE
        ResManager.getInstance().addListener(object : IResDealResultListener {
            override fun onResDownloadFinish(downloadUrl: String, status: Int, path: String) { state = status }
            override fun onResDownloadProgress(downloadUrl: String, now: Long, max: Long) {}
        })
        // Asked for the busy URL, downloadJsBundle waits for the running download and still ends
        // with status 0.
        ResManager.getInstance().downloadJsBundle(url, md5(pagePackage), PATH_ID, false)
        android.await { state != Int.MIN_VALUE }
        assertEquals(0, state)
        assertEquals(1, requestsWhenTheFirstEnded)
    }
}
