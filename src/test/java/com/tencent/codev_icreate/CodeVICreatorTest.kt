/*
 * Tests CodeVICreator the way the game drives it: set-up with an app id, opening and closing the
 * creator, picking templates, saving and sharing, all against BackendStandIn. Each test first
 * calls forgetLastCreator to clear the last test's singletons. It then registers the backend
 * replies with backend.reply before the call that sends the matching request. It waits with
 * awaitMain for dialog text or for a callback logged to the game (Game.heard), then checks the
 * JSON bodies the backend recorded. The open helper registers the usual replies in one place and
 * returns the single creator dialog once its first template shows.
 */
package com.tencent.codev_icreate

import Android
import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import awaitMain
import backend.BackendStandIn
import com.tencent.codev_icreate.config.GlobalConfig
import com.tencent.codev_icreate.network.data.ChannelInfo
import com.tencent.codev_icreate.share.CodeVSharePlatform
import com.tencent.icreate.render.ICreateKit
import com.tencent.icreate.render_register.lightsdk.ProcessBitCheck
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import md5
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import texts
import zipOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

/** The creator as the game drives it (CodeVICreator), with the player "u1" logged in through QQ. */
@RunWith(RobolectricTestRunner::class)
class CodeVICreatorTest {
    /**
     * Started in setUp and stopped after each test; every reply a test registers and every request
     * the creator sends goes through it.
     */
    private val backend = BackendStandIn()
    private val android = Android()
    /**
     * One built and resumed Activity per test instance, passed as the context to every
     * CodeVICreator call.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun setUp() {
        backend.start()
        // The user id "u1" and type "2" set here show up later in the request signature, in report
        // bodies (app_uin) and in the zw account check.
        Game.login("u1", "2")
    }

    @After
    fun stop() = backend.stop()

    /** The share info the backend gives for the template shown: its title and channels. */
    private fun shareInfo(title: String) = backend.reply("iproxy/api/share/info", """{"status":0,"data":{"title":"$title","channels_new":""" +
        """[{"channel":"bilibili"},{"channel":"redbook"},{"channel":"zw","tags":["ace","clutch"]},{"channel":"weixin"},{"channel":"wx"},{"channel":"tiktok"}]}}""")

    /**
     * The game opens the creator on its clip [filePath] (behind the licence check), the backend
     * giving the base template (the clip as it is, 10 s) and "t1" (6 s); returns the shown dialog.
     */
    private fun open(filePath: String, more: Int = 0, ready: (CodeVCreatorDialog) -> Boolean = { it.text(R.id.tv_time) == "/00:10" }): CodeVCreatorDialog {
        // Replies are registered before openCreator so that the first requests the creator sends
        // already find them.
        backend.creatorServer()
        shareInfo("My highlight")
        backend.reply("iproxy/api/event_parser", """{"status":0,"data":[{"gameInfo":{"GameID":7},"clips":[{"start":0}]}]}""")
        // The base template "-1" lasts 10000 ms at 1280x720, followed by more + 1 templates t1,
        // t2, … that each last 6000 ms at 720x1280; with more = 20 the list holds 22 items.
        backend.reply("iproxy/api/template/list", """{"status":0,"data":[""" +
            """{"id":"-1","name":"原片","clips":[{"id":"c1","type":1,"duration":10000}],"renderWidth":1280,"renderHeight":720},""" +
            (1..more + 1).joinToString(",") { """{"id":"t$it","name":"Fast","clips":[{"id":"c1","type":1,"duration":6000}],"renderWidth":720,"renderHeight":1280}""" } + "]}")
        // The events JSON carries GameID 7, which the tests later find in the event_parser and
        // template/list request bodies.
        CodeVICreator.openCreator(activity, """{"filePath":"$filePath","events":{"gameInfo":{"GameID":7,"AgentID":3},"killList":[{"AvatarID":1}]}}""")
        // single() fails unless exactly one creator dialog has been shown.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<CodeVCreatorDialog>().single()
        // The default condition waits for "/00:10", the 10 s duration of the base template, which
        // marks that the first template has rendered.
        awaitMain { ready(dialog) }
        // Android lays the screen out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return dialog
    }

    /**
     * Reads the current text of a TextView in the dialog, used as the readiness signal throughout.
     */
    private fun CodeVCreatorDialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun CodeVCreatorDialog.templates() = findViewById<RecyclerView>(R.id.rv_template)

    /** The user picks the template at [position]. */
    private fun CodeVCreatorDialog.pick(position: Int) =
        templates().findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.iv_cover).performClick()

    private fun sha1(text: String) = MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun setupSignsItsRequestsWithTheTokenAndTakesTheConfig() {
        // The set-up tests run unlicensed because they never open the creator.
        forgetLastCreator(licensed = false)
        // The config JSON becomes the data of the get_config reply.
        backend.creatorServer("""{"onlyBaseTemplate":true,"shareModule":{"douyin":{"permissions":["a","b"]}}}""")

        CodeVICreator.setupWithAppID(activity, "9")
        // forgetLastCreator set isOnlyBaseTemplate to false, so it only turns true once the
        // fetched config has been applied.
        awaitMain { GlobalConfig.isOnlyBaseTemplate }
        // This config has no enableSDK key, so the true value set by forgetLastCreator stays.
        assertTrue("enableSDK is on unless the config says otherwise", GlobalConfig.isEnableSDK)
        assertEquals(listOf("a", "b"), GlobalConfig.douYinSharePermissions)

        // signed: token_source_biz_t_openid_type_device_md5(body), the body carrying the client
        val request = backend.requests().first { it.path!!.startsWith("/iproxy/api/get_config") }
        val url = request.requestUrl!!
        // clone() reads a copy, so the recorded body stays intact for other reads.
        val body = request.body.clone().readUtf8()
        // Example: with token "tk" from creatorServer and login u1 of type 2, the signed string is
        // tk_codev_360_<t>_u1_2_<deviceId>_<md5 of body>.
        assertEquals(sha1("tk_codev_360_${url.queryParameter("t")}_u1_2_${url.queryParameter("deviceId")}_${md5(body.toByteArray())}"), url.queryParameter("sign"))
        assertEquals("u1", JSONObject(body).getJSONObject("clientInfo").getString("userId"))
    }

    @Test
    fun aRefusedTokenSendsNoRequest() {
        forgetLastCreator(licensed = false)
        // This config would turn the SDK off, but the test expects it never to be fetched.
        backend.creatorServer("""{"enableSDK":false}""")
        // The token refresh gives an empty token with a timeout of 0.
        backend.reply("isdk/api/token_refresh", """{"status":0,"data":{"token":"","timeout":0.0}}""")

        CodeVICreator.setupWithAppID(activity, "9")
        // The test waits until the refresh request is seen, then settles so that any request that
        // would follow gets its chance to run.
        awaitMain { backend.requests().any { it.path!!.startsWith("/isdk/api/token_refresh") } }
        android.settle()

        assertFalse(backend.requests().any { it.path!!.startsWith("/iproxy/api/get_config") })
        // Still true because the config with enableSDK false never arrived.
        assertTrue(GlobalConfig.isEnableSDK)
    }

    @Test
    fun theCreatorStopsAtTheLightLicence() {
        forgetLastCreator(licensed = false)
        backend.creatorServer()
        // Serves a zip holding liblight-sdk.so with the text "elf" as its contents, at the
        // resource name ProcessBitCheck gives for this activity.
        backend.reply("k6/42610/${ProcessBitCheck.getLightResName(activity)}", MockResponse().setBody(Buffer().write(zipOf("liblight-sdk.so" to "elf"))))

        CodeVICreator.openCreator(activity, """{"filePath":"${clip("${activity.cacheDir}/game.mp4")}"}""")
        // The wait ends when the game is told the page closed, which happens after the load
        // failure.
        awaitMain { Game.heard("onClosePageSuccess").isNotEmpty() }

        assertEquals("light sdk load failed.", ShadowToast.getTextOfLatestToast())
        // The dialog was shown and then dismissed.
        assertFalse(ShadowDialog.getShownDialogs().filterIsInstance<CodeVCreatorDialog>().single().isShowing)
    }

    @Test
    fun openingDownloadsTheClipAndRendersTheFirstTemplateOfTheList() {
        forgetLastCreator(licensed = true)
        // Initialised here so that templateResDir is known before the download destination is
        // prepared.
        ICreateKit.init(activity)
        backend.reply("clips/game.mp4", "the game's clip")
        // write = false registers the metadata for the download path without creating the file;
        // the assertion at 145 shows the creator's download wrote it.
        val local = clip("${ICreateKit.templateResDir}/game.mp4", write = false)

        // Passing the backend URL as filePath makes the creator download the clip before parsing.
        val dialog = open("${backend.url()}/clips/game.mp4")

        assertEquals("the game's clip", File(local).readText())
        val game = backend.bodies("iproxy/api/event_parser").single().getJSONArray("games").getJSONObject(0)
        assertEquals(local, game.getJSONArray("videoList").getJSONObject(0).getString("path"))
        // RecorderEnd 10000 matches the clip's default length of 10_000 ms.
        assertEquals(10_000, game.getJSONArray("videoList").getJSONObject(0).getInt("RecorderEnd"))
        assertEquals(7, game.getJSONObject("event").getJSONObject("gameInfo").getInt("GameID"))
        assertEquals(7, backend.bodies("iproxy/api/template/list").single().getJSONObject("game_info").getInt("GameID"))
        // Two items: the base template plus t1, because more is 0.
        assertEquals(2, dialog.templates().adapter!!.itemCount)
    }

    @Test
    fun pickingATemplateRendersItAndAsksItsShareTitle() {
        forgetLastCreator(licensed = true)
        // The condition also waits for the share title, so that the first share/info reply has
        // been consumed before the new one is registered.
        val dialog = open(clip("${activity.cacheDir}/game.mp4")) { it.text(R.id.tv_time) == "/00:10" && it.text(R.id.tv_title) == "My highlight" }
        // The share/info reply that follows the pick carries the title "Fast one".
        shareInfo("Fast one")

        // Position 1 is t1, since position 0 is the base template.
        dialog.pick(1)
        // "/00:06" is t1's 6000 ms.
        awaitMain { dialog.text(R.id.tv_time) == "/00:06" && dialog.text(R.id.tv_title) == "Fast one" }

        assertEquals("t1", backend.bodies("iproxy/api/share/info").last().getString("templateId"))
    }

    @Test
    fun saveLocalExportsTheVideoAndCoverForTheGame() {
        forgetLastCreator(licensed = true)
        // Registers 200_000 total, free and available blocks for external storage; every test that
        // saves or shares a file sets this.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200_000, 200_000, 200_000)
        val dialog = open(clip("${activity.cacheDir}/game.mp4"))
        dialog.pick(1)
        awaitMain { dialog.text(R.id.tv_time) == "/00:06" }

        dialog.findViewById<View>(R.id.cl_save_local).performClick()
        awaitMain { Game.heard("onResultVideoExported").isNotEmpty() }

        val result = JSONObject(Game.heard("onResultVideoExported").single())
        val video = File(result.getString("filmLocalPath"))
        // The saved video lands in DCIM/Camera.
        assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), video.parentFile)
        assertEquals("the game's clip", video.readText())
        assertTrue(File(result.getString("coverLocalPath")).isFile)
        assertEquals("t1", result.getString("templateId"))
        // 720 is t1's renderWidth, not the clip's width of 1280.
        assertEquals(720, result.getInt("renderWidth"))
    }

    @Test
    fun aBaseOnlyConfigPlaysTheClipWithoutRenderAndSavesItToTheAlbum() {
        forgetLastCreator(licensed = true)
        backend.creatorServer("""{"enableSDK":true,"onlyBaseTemplate":true}""")
        CodeVICreator.setupWithAppID(activity, "9")
        awaitMain { GlobalConfig.isOnlyBaseTemplate }

        // In base-only mode the readiness signal is the plain video view becoming visible, not the
        // duration text.
        val dialog = open(clip("${activity.cacheDir}/game.mp4")) { it.findViewById<View>(R.id.video_view).visibility == View.VISIBLE }
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.fl_player_container).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.ll_template_list).visibility)

        // No wait follows the click: the assertions below read the export result right away.
        dialog.findViewById<View>(R.id.cl_save_local).performClick()
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/game.mp4")
        assertEquals(album.path, JSONObject(Game.heard("onResultVideoExported").single()).getString("filmLocalPath"))
        assertEquals("the game's clip", album.readText())
        // In base-only mode no template list is ever requested.
        assertTrue(backend.bodies("iproxy/api/template/list").isEmpty())
    }

    @Test
    fun afterSixRetriesTheBundledTemplateIsUsed() {
        forgetLastCreator(licensed = true)
        backend.creatorServer()
        // Every event_parser request gets a 500 answer.
        backend.reply("iproxy/api/event_parser", MockResponse().setResponseCode(500))
        // The test opens directly instead of through open(), because open would register a
        // successful event_parser reply.
        CodeVICreator.openCreator(activity, """{"filePath":"${clip("${activity.cacheDir}/game.mp4")}"}""")
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<CodeVCreatorDialog>().single()
        // "/00:10" shows that the base template still renders after the retries fail.
        awaitMain { dialog.text(R.id.tv_time) == "/00:10" }

        // the first request and six retries (MAX_RETRY_TIME 5, counted with <=)
        assertEquals(7, backend.bodies("iproxy/api/event_parser").size)
        // Only the bundled template is listed.
        assertEquals(1, dialog.templates().adapter!!.itemCount)
    }

    @Test
    fun theShareTitleAndPlatformsComeFromTheShareInfo() {
        forgetLastCreator(licensed = true)
        val dialog = open(clip("${activity.cacheDir}/game.mp4")) { it.text(R.id.tv_title) == "My highlight" }

        // known channels once each (wx is weixin's other code), then the login's own (QQ)
        assertEquals(listOf("哔哩哔哩", "小红书", "ZW", "微信好友", "QQ好友"), texts(dialog.findViewById(R.id.rv_share)))
        // a server that lists the login's own channel shows it once
        assertEquals(listOf(CodeVSharePlatform.QQFiends), CodeVSharePlatform.createPlatformList(listOf(ChannelInfo("qq"))))
    }

    @Test
    fun savingBeforeAnyTemplateRendersExportsNothing() {
        forgetLastCreator(licensed = true)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200_000, 200_000, 200_000)
        backend.creatorServer()
        shareInfo("My highlight")
        backend.reply("iproxy/api/event_parser", """{"status":0,"data":[{"gameInfo":{"GameID":7},"clips":[{"start":0}]}]}""")
        // An empty template list means nothing renders.
        backend.reply("iproxy/api/template/list", """{"status":0,"data":[]}""")
        CodeVICreator.openCreator(activity, """{"filePath":"${clip("${activity.cacheDir}/game.mp4")}"}""")
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<CodeVCreatorDialog>().single()
        // There is no duration text to wait for, so the test waits for the list request and then
        // settles.
        awaitMain { backend.bodies("iproxy/api/template/list").isNotEmpty() }
        android.settle()

        dialog.findViewById<View>(R.id.cl_save_local).performClick()
        android.settle()
        // Saving with nothing rendered reports no export to the game.
        assertTrue(Game.heard("onResultVideoExported").isEmpty())
    }

    @Test
    fun closingTellsTheGameAndReportsTheEditor() {
        forgetLastCreator(licensed = true)
        // after a pick from a list longer than the screen
        val dialog = open(clip("${activity.cacheDir}/game.mp4"), more = 20)
        // With more = 20 the list holds 22 templates, more than fit on screen.
        dialog.pick(1)
        awaitMain { dialog.text(R.id.tv_time) == "/00:06" }

        CodeVICreator.closeCreator(activity)
        // The close ends with an editor-expose report, which the test waits for.
        awaitMain { backend.bodies("iproxy/api/codev_data_report").any { it.getString("eventName") == "highlight_editor_expose" } }

        // The game hears onClosePageSuccess with "{}" as its data.
        assertEquals(listOf("{}"), Game.heard("onClosePageSuccess"))
        // app_uin carries the logged-in user id "u1".
        assertEquals("u1", backend.bodies("iproxy/api/codev_data_report").last().getString("app_uin"))
    }

    @Test
    fun aShareClickTellsTheGameAndChecksTheZwAccount() {
        forgetLastCreator(licensed = true)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200_000, 200_000, 200_000)
        // Installs the package named here on the shadow package manager before the ZW share is
        // clicked.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.apps.valorant" })
        // The zw account check answers with data.status 0.
        backend.reply("iproxy/api/account/zw_account", """{"status":0,"data":{"status":0}}""")
        val dialog = open(clip("${activity.cacheDir}/game.mp4")) { it.text(R.id.tv_title) == "My highlight" }

        dialog.findViewById<RecyclerView>(R.id.rv_share).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        awaitMain { backend.bodies("iproxy/api/account/zw_account").isNotEmpty() }

        val clicked = JSONObject(Game.heard("onChannelButtonClicked").single())
        // The share-info tags ["ace","clutch"] reach the game joined with '#', as "ace#clutch".
        assertEquals("SharePlatformZw" to "ace#clutch", clicked.getString("sharePlatform") to clicked.getString("tags"))
        // The click exports the film to a real file before telling the game.
        assertTrue(File(clicked.getString("filmLocalPath")).isFile)
        assertEquals("u1", backend.bodies("iproxy/api/account/zw_account").single().getString("account"))
    }
}
