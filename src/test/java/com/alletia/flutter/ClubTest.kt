/*
 * Runs the club flow under Robolectric against a local backend. setUp starts the app and registers
 * an asset package whose config turns on separateAssets, and tearDown stops the backend. Each test
 * drives an SDK entry point (launchClub, event, gameStart, gameLogout) or the openClub helper,
 * then waits with android.await or android.settle. It then checks the activities, the user held by
 * UserManager, the events recorded by TDataMaster and the services that were started. Order
 * matters inside tests: the cached auth string must exist before a shortcut can open a route, and
 * a retry only succeeds once the backend's package answer has been replaced.
 */
package com.alletia.flutter

import Android
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.view.View
import android.widget.TextView
import app.cyriren.util.UserManager
import backend.BackendStandIn
import com.alletia.flutter.engine.DeeplinkActivity
import com.alletia.flutter.engine.LoadingActivity
import com.alletia.flutter.engine.ShortcutActivity
import com.alletia.flutter.hotfix.libapp.HotfixAppSoMgr
import com.alletia.flutter.hotfix.libapp.HotfixAppSoUtil
import com.alletia.flutter.im.IdRes
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.flutter.launch.Md5Verifier
import com.alletia.flutter.support.SnsAuthHelper
import com.tdatamaster.tdm.TDataMaster
import com.uqm.crashsight.crashreport.CrashReport
import com.alletia.cyriren.utils.config.ConfigCallback
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.config.PBConfigProtocol.ClientKVReq
import givePackage
import md5
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import openClub
import startApp
import zipOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ClubTest {
    private val backend = BackendStandIn()
    private val android = Android()
    /**
     * A getter, so each use reads the application Robolectric set up for the running test rather
     * than one captured when the field was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Shared auth string; several asserts check that routes start with it, so those startsWith
     * checks depend on its exact parameter order.
     */
    private val auth = "/club?openId=o1&ticket=t1&lang=en"
    /**
     * A zip with a single manifest entry, served as pkg/assets.zip by setUp and by the retry test.
     */
    private val assets = zipOf("flutter_assets/AssetManifest.json" to "{}")

    /**
     * Recorded events whose name parameter equals name; callers use single() on the result, so a
     * duplicate report fails the test just as a missing one does.
     */
    private fun reports(name: String) = TDataMaster.getInstance().events.filter { it.params["name"] == name }

    /**
     * Opens the club with the shared auth string and returns the club screen, whose initialRoute
     * the tests read.
     */
    private fun openClub() = android.openClub(backend, auth)

    @Before
    fun setUp() {
        startApp(backend)
        // Tests that need a different package answer call givePackage again; the retry test relies
        // on the later call being the one served to later requests.
        backend.givePackage("config/get_client_framework", "pkg/assets.zip", assets, """{"separateAssets":1}""")
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun startReadsTheUserFromTheWidgetCookieAndSetsUpCrashReports() {
        // Caches user o9, which differs from o1 in auth, so the asserts can tell that startup read
        // this cached string.
        SnsAuthHelper.cacheSnsInfo(app, "/club?openId=o9&ticket=t9")
        // The test fetches this KV config and waits for its callback, so the ratio is already in
        // place when startup runs below.
        backend.setClientKv(mapOf("widget_bugly_report_ratio" to "100"))
        var fetched = false
        PBConfigMgr.instance.fetchConfig(ClientKVReq(), object : ConfigCallback {
            override fun onResult(code: Int, config: Map<String, String>) { fetched = true }
        }, true, false)
        android.await { fetched }
        // the next start of the process
        Robolectric.setupContentProvider(CyrirenInitProvider::class.java)
        // Both the user manager and the crash report user id take openId o9 from the cached
        // string.
        assertEquals("o9", UserManager.instance.openId)
        assertEquals("o9", CrashReport.getUserId())
    }

    @Test
    fun launchClubLoadsTheAssetPackageAndOpensTheClubScreen() {
        val club = openClub()
        // The loading screen stays first in the list and is already finishing once the club screen
        // has opened.
        assertTrue(android.activities.first() is LoadingActivity && android.activities.first().isFinishing)
        // The route is the auth string followed by widget=0 and a manu parameter; the route is
        // also passed as the failure message.
        assertTrue(club.initialRoute, club.initialRoute.startsWith("$auth&widget=0&manu="))
        // With separateAssets set to 1, the loader gets a custom assets path, and the player HTML
        // page is expected under it.
        val assetsPath = FlutterInjector.instance().flutterLoader().customAssetsPath
        assertTrue(File(assetsPath, "assets/youtube_player.html").exists())
        assertTrue(CyrirenSDK.isClubRunning(app))
        assertTrue(CyrirenSDK.isInClub(app))
    }

    @Test
    fun aBadPackageIsRefusedUntilRetryGetsAGoodOne() {
        // Replaces setUp's answer with one whose config is empty; the load then stops and shows
        // the retry button.
        backend.givePackage("config/get_client_framework", "pkg/assets.zip", assets, "")
        CyrirenSDK.launchClub(app, auth)
        // firstOrNull keeps the condition false, instead of throwing, while no activity exists
        // yet.
        android.await { android.activities.firstOrNull()?.findViewById<View>(IdRes.retry)?.visibility == View.VISIBLE }
        val loading = android.activities.first()
        // Reads the tips text again on each call, so the await below sees the new message after
        // the retry.
        fun tips() = loading.findViewById<TextView>(IdRes.err_tips).text.toString()
        assertEquals("Download failed (-1001)", tips())

        // Same config as setUp but with an md5 given; the retry with this answer ends in code
        // -1005 rather than -1001.
        backend.givePackage("config/get_client_framework", "pkg/assets.zip", assets, """{"separateAssets":1}""", md5 = "0".repeat(32))
        loading.findViewById<View>(IdRes.retry).performClick()
        android.await { tips() == "Download failed (-1005)" }

        // Restores setUp's answer; the next retry opens the club screen, which ends up last in the
        // activity list.
        backend.givePackage("config/get_client_framework", "pkg/assets.zip", assets, """{"separateAssets":1}""")
        loading.findViewById<View>(IdRes.retry).performClick()
        android.await { android.activities.last() is SNSFlutterActivity }
    }

    @Test
    fun eachEventReachesTheClubServiceUnderItsAction() {
        val events = listOf("auth_info_change", "game_activity_lifecycle", "toggle_danmu", "toggle_live_entry", "enter_game_lobby", "game_start")
        // Each action goes through CyrirenSDK.event with the same auth string and status true.
        events.forEach { CyrirenSDK.event(app, """{"action":"$it","authInfo":"$auth","status":true}""") }
        // nextStartedService removes one recorded intent per call and returns null once none
        // remain, which ends the sequence.
        val actions = generateSequence { shadowOf(app).nextStartedService }.mapNotNull { it.action }.toList()
        // Order is kept; toggle_danmu arrives as show_danmu_toggle and toggle_live_entry as
        // query_live_status, and the other four keep their names.
        assertEquals(listOf("auth_info_change", "game_activity_lifecycle", "show_danmu_toggle", "query_live_status", "enter_game_lobby", "game_start"), actions)
    }

    @Test
    fun authChangeKeepsTheNewUserAndALaunchEventIsReported() {
        android.event("""{"action":"auth_info_change","authInfo":"/club?openId=o2&ticket=t2"}""")
        // The cached string starts with the new auth followed by "&", so further parameters have
        // been appended after it.
        assertTrue(SnsAuthHelper.getCachedSnsInfo()!!.startsWith("/club?openId=o2&ticket=t2&"))
        assertEquals("o2", UserManager.instance.openId)

        // The event field holds nested JSON for an onNewIntent whose URI has type=2; that type is
        // reported under new_launch_from_widget.
        android.event("""{"action":"game_activity_lifecycle","event":"{\"name\":\"onNewIntent\",\"uri\":\"codev://cyriren?from=app_widget&type=2&scene=s\"}"}""")
        assertEquals("2", reports("new_launch_from_widget").single().params["type"])
    }

    @Test
    fun enteringTheLobbyPrewarmsAHeadlessEngineAndTestsTheDownload() {
        // pre_launch enables the headless engine, and test_download_speed points the download test
        // at the asset zip on the backend.
        backend.setClientKv(mapOf("pre_launch" to "true", "test_download_speed" to "${backend.url()}/pkg/assets.zip"))
        // a widget's link without "?": its query is read from after "//"
        android.event("""{"action":"enter_game_lobby","authInfo":"$auth","url":"widget//from=app_widget&type=3&scence=lobby"}""")
        android.await { DartExecutor.running().any { it.entrypoint.dartEntrypointFunctionName == "startFlutterService" } }
        // type=3 from the link is reported as launch_from_widget, exactly once.
        assertEquals("3", reports("launch_from_widget").single().params["type"])

        val engine = DartExecutor.running().single { it.entrypoint.dartEntrypointFunctionName == "startFlutterService" }
        // Acts as Dart reporting that the preload is done; after this call the engine leaves the
        // running list and the download test reports code 0.
        MethodChannel(engine.dartSide, "com.sns/pre_handle_flutter").invokeMethod("notifyPreloadComplete", null)
        android.await { engine !in DartExecutor.running() && reports("test_downloaded").isNotEmpty() }
        assertEquals("0", reports("test_downloaded").single().params["code"])
    }

    @Test
    fun gameStartEndsTheClubProcessAndLogoutForgetsTheUser() {
        openClub()
        // gameStart with true kills the club's process; settle lets the posted work run before the
        // pid is checked.
        CyrirenSDK.gameStart(app, true)
        android.settle()
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))

        CyrirenSDK.gameLogout(app)
        android.settle()
        // Logout clears the cached auth string, leaves the club and reports game_logout exactly
        // once.
        assertEquals("", SnsAuthHelper.getCachedSnsInfo())
        assertFalse(CyrirenSDK.isInClub(app))
        assertEquals(1, reports("game_logout").size)
    }

    @Test
    fun aLibappPatchIsCheckedUnzippedAndGivenToTheNextEngine() {
        val patch = zipOf("libapp.so" to "patched")
        // The backend answers the libapp update config with a zip that holds libapp.so and hotfix
        // version p1.
        backend.givePackage("config/client_version_update_appso", "pkg/patch.zip", patch, """{"hotfixAppSoVersion":"p1"}""")
        openClub()
        // Waits until the patch has been fetched, checked and unzipped.
        android.await { HotfixAppSoUtil.isPatchComplete() }
        // The engine arguments are a single flag, and its value is the path of the unzipped
        // library.
        val args = HotfixAppSoMgr.prepareFlutterEngine(app, Intent()).toArray().toList()
        val lib = File(args.single().substringAfter("--aot-shared-library-name="))
        assertEquals("patched", lib.readText())
        assertEquals("p1", UserManager.instance.hotfixSoVersion)
    }

    @Test
    fun theSoGateAcceptsOnlyAFileWithTheExpectedMd5() {
        val so = File(app.filesDir, "libapp.so").apply { writeText("so") }
        // A file matches the md5 of its own bytes, and a different digest is refused.
        assertTrue(Md5Verifier.verifyMd5(so, md5("so".toByteArray())))
        assertFalse(Md5Verifier.verifyMd5(so, "8b32a1591f2734364c823a616c24a44c"))
        // A missing file is refused even against the digest of empty content, so a file that is
        // absent does not pass as an empty one.
        assertFalse(Md5Verifier.verifyMd5(File(app.filesDir, "none.so"), md5(ByteArray(0))))
    }

    @Test
    fun linksAndShortcutsOpenTheClubScreenAtTheirRoute() {
        openClub()
        // A deep link opens a new club screen at the link's path and query, with a ts parameter
        // appended.
        android.open(Intent(Intent.ACTION_VIEW, Uri.parse("codev://cyriren/news?id=7")).setClass(app, DeeplinkActivity::class.java))
        assertTrue((android.activities.last() as SNSFlutterActivity).initialRoute.startsWith("/news?id=7&ts="))

        // a shortcut opens nothing until the game has given a user route; then it opens that
        android.open(Intent(app, ShortcutActivity::class.java))
        // With no route cached yet, the shortcut screen finishes at once and stays last in the
        // list.
        assertTrue(android.activities.last() is ShortcutActivity && android.activities.last().isFinishing)
        android.event("""{"action":"auth_info_change","authInfo":"$auth"}""")
        android.open(Intent(app, ShortcutActivity::class.java))
        val route = (android.activities.last() as SNSFlutterActivity).initialRoute
        // The route starts with the auth string and carries game_scene=shortcut somewhere after
        // it.
        assertTrue(route, route.startsWith(auth) && route.contains("game_scene=shortcut"))
    }
}
