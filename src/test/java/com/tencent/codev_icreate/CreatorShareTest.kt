/*
 * Tests the sharing side of the SDK: the game asking for H5 share info, binding, querying and
 * unbinding an account through OAuth, publishing an uploaded video and cover, ZW binding and
 * direct shares to installed apps. setUp clears the last test's singletons, registers the common
 * backend replies, logs in "u1" and runs setupWithAppID, so every test starts set up. Each test
 * then registers its own API replies and triggers a call through CodeVICreator, ICreateShare,
 * CodeVShareHelper or OAuthManager. It waits with awaitMain or android.await, then checks request
 * bodies, game callbacks (Game.heard), dialogs and the intents sent to other apps
 * (android.outside).
 */
package com.tencent.codev_icreate

import Android
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.webkit.WebView
import android.widget.TextView
import awaitMain
import backend.BackendStandIn
import com.bilibili.lib.accountoauth.OAuthManager
import com.bilibili.lib.accountoauth.OauthWebActivity
import com.bilibili.lib.accountoauth.jsbridge.JsBridge
import com.tencent.codev_icreate.share.CodeVShareHelper
import com.tencent.codev_icreate.share.CodeVSharePlatform
import com.tencent.icreate_douyin.douyinapi.DouYinCallActivity
import com.tencent.icreate_unity_share.ClientListener
import com.tencent.icreate_unity_share.ICreateShare
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadow.api.Shadow

/** Sharing a highlight: the game's H5 info, account binding, publishing, and direct shares. */
@RunWith(RobolectricTestRunner::class)
class CreatorShareTest {
    private val backend = BackendStandIn()
    /**
     * Gives settle, await, the started activities, the intents sent to other packages (outside)
     * and open for intents coming back in.
     */
    private val android = Android()
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun setUp() {
        backend.start()
        // No Light licence is needed for sharing, so the test runs unlicensed.
        forgetLastCreator(licensed = false)
        backend.creatorServer()
        Game.login("u1", "2")
        // the game sets the creator up (its requests' identity, the share SDKs) before sharing
        CodeVICreator.setupWithAppID(activity, "9")
    }

    @After
    fun stop() = backend.stop()

    /**
     * Marks each named package as installed on the shadow package manager, so the share code finds
     * that app.
     */
    private fun install(vararg packages: String) = packages.forEach { shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it }) }

    /**
     * Writes "<name> bytes" into the cache and returns the path; the upload test compares the PUT
     * bodies against this text, for example "clip.mp4 bytes".
     */
    private fun file(name: String) = File(app.cacheDir, name).apply { writeText("$name bytes") }.path

    @Test
    fun theGameGetsTheH5ShareInfoOfAQQShare() {
        backend.reply("iproxy/api/account/distribution_douyin_mobile_update", """{"status":0,"data":{"jumpUrl":"https://h5.example/v1","coverUrl":"https://h5.example/c1"}}""")

        CodeVICreator.getShareInfo(activity, """{"sharePlatform":"QQFriend","fileName":"clip.mp4","title":"T"}""")
        awaitMain { Game.heard("onGetShareInfo").isNotEmpty() }

        val info = JSONObject(Game.heard("onGetShareInfo").single())
        assertEquals("https://h5.example/v1", info.getString("jumpUrl"))
        assertEquals("https://h5.example/c1", info.getString("publishCoverUrl"))
        val asked = backend.bodies("iproxy/api/account/distribution_douyin_mobile_update").single()
        // The url is the file name with a "cos:" prefix.
        assertEquals("qq" to "cos:clip.mp4", asked.getString("channel_code") to asked.getString("url"))
    }

    @Test
    fun douyinAsksNoH5InfoAndARefusedOneReachesNoGame() {
        // status 1 is a refusal, even though data is present.
        backend.reply("iproxy/api/account/distribution_douyin_mobile_update", """{"status":1,"msg":"no","data":{"jumpUrl":"x"}}""")

        // The douyin request sends nothing; only the WxFriend call reaches the backend.
        CodeVICreator.getShareInfo(activity, """{"sharePlatform":"SharePlatformDouyin","fileName":"clip.mp4"}""")
        CodeVICreator.getShareInfo(activity, """{"sharePlatform":"WxFriend","fileName":"clip.mp4"}""")
        awaitMain { backend.bodies("iproxy/api/account/distribution_douyin_mobile_update").isNotEmpty() }
        // Settling gives a refused answer the time to reach the game, if it were going to.
        android.settle()

        // Exactly one request is sent, the one from WxFriend.
        assertEquals(1, backend.bodies("iproxy/api/account/distribution_douyin_mobile_update").size)
        assertEquals(emptyList<String>(), Game.heard("onGetShareInfo"))
    }

    @Test
    fun aBilibiliAccountIsBoundWithTheCodeFromItsOAuthPageThenQueriedAndUnbound() {
        install("tv.danmaku.bili")
        // the Bilibili app here has no authorization screen, so the H5 page takes over; the app is signed
        shadowOf(app).checkActivities(true)
        // Gives the test app signing info with one Signature, read during the OAuth flow.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            Shadow.newInstanceOf(SigningInfo::class.java).also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("0a0b"))) }
        backend.reply("iproxy/api/account/bind", """{"status":0,"data":{"openid":"b1"}}""")
        // The list reports the bilibili account b1 with status 1.
        backend.reply("iproxy/api/account/list", """{"status":0,"data":[{"channel_code":"bilibili","status":1,"openid":"b1"}]}""")
        backend.reply("iproxy/api/account/unbind", """{"status":0}""")
        // Each ICreateShare callback stores its result here, and the awaits below poll these
        // values.
        var bound: Map<String, Any>? = null
        var accounts: List<Map<String, Any>>? = null
        var unbound = false

        // Binds with the "user_info" scope; the success callback receives the bind reply's data as
        // a map.
        ICreateShare.bindAccount(activity, "SharePlatformBilibili", listOf("user_info"), { bound = it }, { _, _ -> })
        android.settle()
        // The OAuth web page is the last activity started.
        val page = android.activities.last() as OauthWebActivity
        // the page hands the code to the app through its bridge
        (shadowOf(page.findViewById<WebView>(R.id.webview)).getJavascriptInterface("_BiliJsBridge") as JsBridge)
            .postMessage("""{"method":"auth.authorizeCode","data":{"code":"c1","callbackId":"1"}}""")
        // bound is set only after the bridge code has gone through the bind request.
        android.await { bound != null }
        // The query and the unbind run together, and the wait covers both.
        ICreateShare.authorizeQuery("SharePlatformBilibili", "", { accounts = it }, { _, _ -> })
        ICreateShare.authorizeUnbind("SharePlatformBilibili", "b1", { unbound = true }, { _, _ -> })
        android.await { accounts != null && unbound }

        assertEquals("b1", bound!!["openid"])
        val bind = backend.bodies("iproxy/api/account/bind").single()
        // The code "c1" comes from the bridge message, the channel is bilibili and the account is
        // the login "u1".
        assertEquals(listOf("c1", "bilibili", "u1"), listOf(bind.getString("code"), bind.getString("channel_code"), bind.getString("account")))
        assertEquals("b1", accounts!!.single()["openid"])
        assertEquals("b1", backend.bodies("iproxy/api/account/unbind").single().getString("openid"))
    }

    @Test
    fun anAppAnsweringWithoutItsIntentGivesAnEmptyCode() {
        var answer: Pair<String, String>? = null
        // The manager is built with the key "key" and the app's own package.
        val manager = OAuthManager(activity, "key", app.packageName)
        manager.setOAuthCallback(object : OAuthManager.IOauthCallback {
            override fun onGetCode(code: String, oauthFrom: String) { answer = code to oauthFrom }
        })

        // The result arrives with request code 101 and RESULT_OK but no Intent.
        manager.onActivityResult(101, Activity.RESULT_OK, null)
        awaitMain { answer != null }

        // A null Intent still yields success, with an empty code and the oauthFrom "oauth success
        // by app".
        assertEquals("" to "oauth success by app", answer)
    }

    @Test
    fun publishingUploadsTheVideoAndCoverThenDistributesThem() {
        backend.reply("iproxy/api/account/list", """{"status":0,"data":[{"channel_code":"bilibili","status":1,"openid":"b1"}]}""")
        // The signing reply gives temporary credentials and the storage path prefix "codev/".
        backend.reply("iproxy/api/upload_cosSign", """{"status":0,"data":{"Credentials":{"TmpSecretId":"id","TmpSecretKey":"k","Token":"tok"},""" +
            """"StartTime":1,"ExpiredTime":2,"path":"codev/"}}""")
        backend.reply("iproxy/api/account/distribution_update", """{"status":0}""")
        val data = ExportResultData(filmLocalPath = file("clip.mp4"), coverLocalPath = file("cover.jpg"), contentId = "c1", title = "T")

        // The first run finds the bilibili account b1 bound, so it uploads both files and
        // distributes them.
        CodeVShareHelper.checkAuthorize(activity, CodeVSharePlatform.Bilibili, data)
        awaitMain { backend.bodies("iproxy/api/account/distribution_update").isNotEmpty() }
        // again: storage has both already (HEAD), so nothing is uploaded twice
        CodeVShareHelper.checkAuthorize(activity, CodeVSharePlatform.Bilibili, data)
        awaitMain { backend.bodies("iproxy/api/account/distribution_update").size == 2 }

        val puts = backend.requests().filter { it.method == "PUT" }
        // Exactly two PUTs, each under /codev/ with the local file's bytes.
        assertEquals(listOf("/codev/clip.mp4" to "clip.mp4 bytes", "/codev/cover.jpg" to "cover.jpg bytes"), puts.map { it.path to it.body.clone().readUtf8() })
        // The temporary credential Token is sent as the security-token header.
        assertEquals("tok", puts.first().getHeader("x-cos-security-token"))
        val published = backend.bodies("iproxy/api/account/distribution_update").last()
        // The url and cover are the stored paths with a "cos:" prefix.
        assertEquals("cos:codev/clip.mp4" to "cos:codev/cover.jpg", published.getString("url") to published.getString("cover"))
        // One distribution to bilibili, using the account id b1 from the list reply.
        assertEquals("""[{"source":"bilibili","accountid":"b1"}]""", published.getJSONArray("distributions").toString())
        // The latest dialog shows the published text for the bilibili channel.
        awaitMain { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.description_tv).text == "已发布到哔哩哔哩" }
        // The game hears one channel click per checkAuthorize call.
        assertEquals(2, Game.heard("onChannelButtonClicked").size)
    }

    @Test
    fun aZwAccountIsBoundOnlyWithTheAgreementTickedThenChecksAgain() {
        // zw_account answers with data.status 1 here, and the test expects the bind dialog to
        // appear.
        backend.reply("iproxy/api/account/zw_account", """{"status":0,"data":{"status":1}}""")
        backend.reply("iproxy/api/account/list", """{"status":0,"data":[]}""")
        backend.reply("iproxy/api/account/bind", """{"status":0,"data":{}}""")

        CodeVShareHelper.checkAuthorize(activity, CodeVSharePlatform.ZW, ExportResultData())
        // The wait ends once the bind dialog's confirm button exists.
        awaitMain { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_bind_confirm) != null }
        val bind = ShadowDialog.getLatestDialog()
        bind.findViewById<TextView>(R.id.tv_binding_tips).performClick()
        bind.findViewById<TextView>(R.id.tv_bind_confirm).performClick()
        android.settle()
        bind.findViewById<TextView>(R.id.tv_binding_tips).performClick()
        bind.findViewById<TextView>(R.id.tv_bind_confirm).performClick()
        // The account list is asked for twice before the assertions run.
        awaitMain { backend.bodies("iproxy/api/account/list").size == 2 }

        assertEquals("zw", backend.bodies("iproxy/api/account/bind").single().getString("channel_code"))
        // The zw account is checked twice: once at the start and once again after the bind.
        assertEquals(2, backend.bodies("iproxy/api/account/zw_account").size)
    }

    @Test
    fun directSharesGoToDouyinXhsAndTapTapAndTheirResultsAreReported() {
        // All three target apps are installed, so each direct share can launch its app.
        install("com.ss.android.ugc.aweme", "com.xingin.xhs", "com.taptap")
        // The shareId "s1" comes back as the "state" extra of the Douyin intent.
        backend.reply("iproxy/api/account/distribution_douyin_mobile_update", """{"status":0,"data":{"shareId":"s1"}}""")
        backend.reply("iproxy/api/account/distribution_data_report", """{"status":0}""")
        val results = mutableListOf<String>()
        val listener = object : ClientListener {
            override fun onSuccess() { results += "done" }
            override fun onFailed(errCode: Int, errMsg: String?) { results += "failed $errCode" }
            override fun onCancel(errMsg: String?) { results += "cancelled" }
        }
        // Every share names the same provider, title, short title and the hashtag "game";
        // mediaType 0 is used for the .mp4 and 1 for the .png.
        fun share(platform: String, path: String, mediaType: Int) = ICreateShare.shareVideo(activity, platform, arrayListOf(file(path)),
            mutableMapOf("androidProviderName" to "tmsdk_wifi_file_provider", "shortTitle" to "T", "title" to "D", "mediaType" to mediaType,
                "hashtags" to listOf(mapOf("tag" to "game"))), listener)

        share("SharePlatformDouyin", "clip.mp4", 0)
        // The test waits until an intent has gone out to the Douyin package.
        android.await { android.outside.any { it.`package` == "com.ss.android.ugc.aweme" } }
        // Douyin answers through the entry activity the share named
        android.open(Intent(app, DouYinCallActivity::class.java).putExtra("type", 4).putExtra("errorCode", 0))
        // The Xhs and TapTap shares start only after Douyin's success has come back through
        // DouYinCallActivity.
        share("SharePlatformXhs", "clip.mp4", 0)
        share("SharePlatformTapTap", "shot.png", 1)
        // One report per share: three in all.
        android.await { backend.bodies("iproxy/api/account/distribution_data_report").size == 3 }

        assertEquals(listOf("done", "done", "done"), results)
        val douyin = android.outside.first { it.`package` == "com.ss.android.ugc.aweme" }
        assertEquals("s1", douyin.getStringExtra("state"))
        // The shared file's URI authority ends with the androidProviderName the share passed.
        assertEquals("com.alletia.cyriren.tmsdk_wifi_file_provider", douyin.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.single().authority)
        // The text is the title "D" followed by each hashtag with a '#' in front: "D #game".
        assertEquals("D #game", android.outside.first { it.`package` == "com.xingin.xhs" }.getStringExtra(Intent.EXTRA_TEXT))
        val reports = backend.bodies("iproxy/api/account/distribution_data_report")
        // The reports are sorted first, so the test does not depend on the order they arrive in.
        assertEquals(listOf("douyin", "taptap", "xiaohongshu"), reports.map { it.getString("channel_code") }.sorted())
        // Every report has publishState "1".
        assertEquals(listOf("1", "1", "1"), reports.map { it.getString("publishState") })
    }
}
