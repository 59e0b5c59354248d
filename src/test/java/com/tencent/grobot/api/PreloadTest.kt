/*
 * Checks GRobot.preload and the font store against the backend. givePackages puts a page package
 * and a font on the backend and names both in the game's remote XYPackageConfig, which preload
 * reads. Results are read from the settings_grobot shared preferences, the files under the app's
 * files dir and the backend's request log. Preload works in the background, so each test waits on
 * a preference key, a file or a log line before it asserts. A repeated preload is followed by a
 * short sleep and a request count, to show that it fetched nothing new.
 */
package com.tencent.grobot.api

import Android
import backend.BackendStandIn
import com.tencent.grobot.GAME
import com.tencent.grobot.PAGE
import com.tencent.grobot.PATH_ID
import com.tencent.grobot.api.system.Encrypt
import com.tencent.grobot.api.system.Fonts
import com.tencent.grobot.logs
import com.tencent.grobot.pagePackage
import com.tencent.grobot.remote
import com.tencent.grobot.startGame
import com.tencent.up.nb.core.NBFontAdapter
import md5
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** GRobot.preload: page packages and fonts ahead of the pages, and the hourly log config. */
@RunWith(RobolectricTestRunner::class)
class PreloadTest {
    private val backend = BackendStandIn()
    private val android = Android()
    /**
     * Getters, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("settings_grobot", 0)

    @After
    fun stop() = backend.stop()

    /**
     * The md5 defaults to the package's real one, and a test passes another to make the check
     * fail. The returned package URL is what names the preloaded file.
     */
    private fun givePackages(md5: String = md5(pagePackage)): String {
        backend.reply("pkg/page.zip", MockResponse().setBody(Buffer().write(pagePackage)))
        backend.reply("font/star.ttf", MockResponse().setBody("font"))
        val url = "${backend.url()}/pkg/page.zip"
        // The config is a JSON array with one entry, tying this game and page to the package URL
        // and its md5, and to a font name with its download URL.
        remote("XYPackageConfig" to JSONArray(listOf(mapOf("gameId" to GAME, "pageId" to PAGE, "package" to url, "md5" to md5,
            "fontName" to "Star", "fontUrl" to "${backend.url()}/font/star.ttf"))).toString())
        return url
    }

    /**
     * A preloaded package lands under the page's path id, named by the md5 of its URL. Its checked
     * mark is a file of the same name ending in .verified.
     */
    private fun preloaded(url: String) = File(app.filesDir, "grobot/preload/$PATH_ID/${Encrypt.md5(url)}.zip")

    @Test
    fun pagePackagesAndFontsAreDownloadedAndKept() {
        startGame(backend)
        val url = givePackages()
        GRobot.preload()
        // Both keys are waited for: waiting on only one of them could assert before the other
        // download was stored.
        android.await { prefs.contains("default_url_module_$PATH_ID") && prefs.contains("grobot_extra_font_Star") }
        assertTrue(pagePackage.contentEquals(preloaded(url).readBytes()))
        assertEquals(md5(pagePackage), prefs.getString("default_md5_module_$PATH_ID", null))
        assertEquals("font", File(app.filesDir, "grobot/font/${Encrypt.md5("${backend.url()}/font/star.ttf")}").readText())

        // kept and checked once: the next preload downloads nothing
        android.await { File(preloaded(url).path.replace(".zip", ".verified")).exists() || run { GRobot.preload(); false } }
        val downloads = backend.requests().count { it.path == "/pkg/page.zip" }
        GRobot.preload()
        // The download count after 300 ms must equal the one taken before this preload: nothing
        // was fetched again in that time.
        Thread.sleep(300)
        assertEquals(downloads, backend.requests().count { it.path == "/pkg/page.zip" })
    }

    @Test
    fun aPackageWhoseMd5DiffersIsNotKept() {
        startGame(backend)
        // An md5 unlike the package's, so the check on the downloaded bytes fails.
        givePackages(md5 = "0123456789abcdef0123456789abcdef")
        GRobot.preload()
        // The url key is written even when the md5 does not match.
        android.await { prefs.contains("default_url_module_$PATH_ID") }
        // the download is kept as it came, and the next preload checks it
        android.await { logs("NBPreloader").any { it.contains("not match expected md5") } || run { GRobot.preload(); false } }
        // No file in the page's preload dir carries the .verified mark.
        assertFalse(File(app.filesDir, "grobot/preload/$PATH_ID").listFiles()!!.any { it.name.endsWith(".verified") })
    }

    @Test
    fun theLogConfigIsFetchedAtMostHourlyAndStartsTheNativeLog() {
        startGame(backend)
        // The config answer carries a user_log_config window. The native log's PrefetchLogger line
        // must contain it.
        backend.reply("native/pack/config", JSONObject(mapOf("errCode" to 0, "data" to mapOf("user_log_config" to
            mapOf("start_time" to "2026-01-01", "end_time" to "2027-01-01")))).toString())
        GRobot.preload()
        android.await { logs("GRobotNative").any { it.startsWith("PrefetchLogger ") } }
        // single fails if more than one config request was sent. The request must carry the game's
        // id as gameId.
        val request = backend.requests().single { it.path!!.startsWith("/native/pack/config") }.requestUrl!!
        assertEquals(GAME, request.queryParameter("gameId"))
        assertTrue(logs("GRobotNative").last { it.startsWith("PrefetchLogger ") }.contains("user_log_config"))
        // A second preload right away sends no new config request, so the count stays at 1.
        GRobot.preload()
        Thread.sleep(300)
        assertEquals(1, backend.requests().count { it.path!!.startsWith("/native/pack/config") })
    }

    @Test
    fun fontsAreFoundDownloadedAddedAndReloadedForThePages() {
        startGame(backend)
        backend.reply("font/star.ttf", MockResponse().setBody("font"))
        val url = "${backend.url()}/font/star.ttf"
        // The first call finds no stored font and returns false while the download goes on. Once
        // the preferences key appears, the same call returns true.
        assertFalse(Fonts.findAndDownloadFont(app, "Star", url))
        android.await { prefs.contains("grobot_extra_font_Star") }
        assertTrue(Fonts.findAndDownloadFont(app, "Star", url))
        val local = File(app.filesDir, "own.ttf").apply { writeText("own") }
        // A font already on disk is added by its file path, and NBFontAdapter then answers that
        // path for its name.
        Fonts.addLocalFonts(app, Fonts.FontInfo("Own", local.path, 0))
        assertEquals(local.path, NBFontAdapter().getCustomFontFilePath("Own", 0))

        // the next start: the saved fonts come back, the one added by its path too
        Fonts.getLoadedFonts().clear()
        // Clearing the loaded fonts and calling LoadExtraFonts acts as a new start. The downloaded
        // font comes back from the font dir under the md5 of its URL, the local one by its saved
        // path, and a name never added gives null.
        Fonts.LoadExtraFonts(app)
        val adapter = NBFontAdapter()
        assertEquals(File(app.filesDir, "grobot/font/${Encrypt.md5(url)}").path, adapter.getCustomFontFilePath("Star", 0))
        assertEquals(local.path, adapter.getCustomFontFilePath("Own", 0))
        assertNull(adapter.getCustomFontFilePath("Other", 0))
    }
}
