/*
 * Tests the VES SDK end to end under Robolectric, with BackendStandIn as the server and VesGame as
 * the device and game. Each test first has the backend serve the auth reply, tab list and plugin
 * and skin update configs, then calls game.init, which returns once the game hears the type-3
 * result. It then checks that message, the intents the SDK starts the plugin service with, the
 * cached plugin and skin files or the SDK's singletons. Later inits in one test pass a new openId
 * and run against whatever the backend now serves. After each test, stop forgets the tracker and
 * shuts the backend down.
 */
package com.tencent.estv.ves

import android.app.Activity
import android.content.Intent
import android.os.Build
import backend.BackendStandIn
import com.tencent.estv.ves.host.manager.FastPluginManager
import com.tencent.estv.ves.manager.InitData
import com.tencent.estv.ves.shadow.common.IHostCaller
import com.tencent.estv.ves.shadow.common.PluginDataHolder
import com.tencent.estv.ves.utils.ESTUtil
import com.tencent.estv.ves.utils.FilePath
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import zipOf

@RunWith(RobolectricTestRunner::class)
class VesTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own started server and its
     * own recorded requests.
     */
    private val backend = BackendStandIn().start()
    /**
     * Building VesGame sets the ABI to arm64-v8a, resets the init state and plugin manager, and
     * starts collecting the game's messages.
     */
    private val game = VesGame()
    /**
     * The controller is kept so a test can drive the activity's lifecycle later, as the background
     * test does.
     */
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()

    @After
    fun stop() {
        game.stop()
        backend.stop()
    }

    /**
     * The plugin path names its version, so fetches can be counted per version; pluginVer 3 serves
     * /estv/plugin3.zip with version 3 in its config.json. The skin is always skin 7.
     */
    private fun giveVes(pluginVer: Long = 2, switches: Map<String, String> = mapOf("box_switch" to "1")) = backend.giveVes(
        backend.serve("estv/plugin$pluginVer.zip", pluginZip(pluginVer), pluginVer), backend.serve("estv/skin.zip", skinZip(7), 7), switches)

    /** init runs the flow to its end, the plugin is loaded, and the game hears the type-3 result. */
    @Test
    fun initTellsTheGameItSucceeded() {
        giveVes()
        assertEquals("""{"type":"3","data":"1","msg":"初始化成功"}""", game.init(activity).toString())
        val load = game.pluginRequest()
        assertEquals(listOf(FastPluginManager.ACTION_LOAD, "shadow-app"), listOf(load.action, load.getStringExtra("partKey")))
        assertEquals("com.tencent.estv.ves.services.PluginService", load.component!!.className)
    }

    /** A failing step ends init with its code and message, and the next init starts over. */
    @Test
    fun failingStepsTellTheGameTheirCode() {
        // Checks that init reported "0", then reads msg as JSON and returns "errorCode errorMsg".
        fun failure(): String = game.init(activity).let { assertEquals("0", it.getString("data")); JSONObject(it.getString("msg")) }
            .let { "${it.getString("errorCode")} ${it.getString("errorMsg")}" }
        val plugin = backend.serve("estv/plugin.zip", pluginZip(2), 2)
        val skin = backend.serve("estv/skin.zip", skinZip(7), 7)
        // A nonzero auth result, here 1001, fails the auth step and is echoed in the message.
        backend.giveVes(plugin, skin, result = 1001)
        assertEquals("10009 auth请求失败:1001", failure())
        backend.giveVes(plugin, skin, switches = mapOf("box_switch" to "0"))
        assertEquals("8888 tv_switch is close", failure())
        backend.giveVes(plugin, skin, tabs = "[]")
        assertEquals("1003 tab list is empty", failure())
        // A skin zip with no app_config.json can't give a version, so the skin step fails.
        backend.giveVes(plugin, backend.serve("estv/skin8.zip", zipOf("readme.txt" to "no app_config.json"), 8))
        assertEquals("10010 read appConfig error", failure())
        // A config.json with an empty plugins list downloads fine but leaves nothing to preload.
        backend.giveVes(backend.serve("estv/plugin3.zip", zipOf("config.json" to """{"version":3,"plugins":[]}"""), 3), skin)
        assertEquals("10006 preload fail", failure())
        FilePath.FILE_VES_PLUGIN.delete() // with no plugin cached, one that fails its check fails the init
        // The served bytes are plugin 4, but the config names plugin 5's SHA-256, so the check
        // fails; the message shows the hash of the bytes actually downloaded.
        backend.giveVes(backend.serve("estv/plugin4.zip", pluginZip(4), 4, hash = sha256(pluginZip(5))), skin)
        assertEquals("10001 download success. but check hash wrong:${sha256(pluginZip(4))}", failure())
        // init params it can't read fail the prepare step
        InitData.getInstance().initParamBean = null
        // An empty params string can't be read, and clearing initParamBean first means no params
        // from the earlier inits are left over.
        assertEquals("10005", JSONObject(game.init(activity, "").getString("msg")).getString("errorCode"))
        // VesGame set arm64-v8a; x86_64 is rejected with code 10004.
        ReflectionHelpers.setStaticField(Build::class.java, "CPU_ABI", "x86_64")
        assertEquals("10004 abi is not supported: x86_64", failure())
    }

    /** available answers type 3 before init and under anti-addiction, type 1 after a good init. */
    @Test
    fun availableFollowsInitAndAntiAddiction() {
        // No init has run yet, since VesGame reset the state, so even a listed product is not
        // open.
        assertEquals("""{"type":"3","data":"暂未开放"}""", VESSDKFacade.available("p1"))
        giveVes(switches = mapOf("box_switch" to "1", "anti_addiction_switch" to "1"))
        // An empty adultType with anti_addiction_switch on gives the play-time limit answer.
        game.init(activity, initJson(adultType = ""))
        assertEquals("""{"type":"3","data":"您的游玩时间已达上限"}""", VESSDKFacade.available("p1"))
        game.init(activity, initJson(openId = "o2"))
        assertEquals("""{"type":"1"}""", VESSDKFacade.available("p1"))
    }

    /** openCommunity has the plugin start its home activity with the URL. */
    @Test
    fun openCommunityStartsThePluginsHomeActivity() {
        giveVes()
        game.init(activity)
        // This first request is the preload; it is taken here so the next one is the request
        // openCommunity causes.
        game.pluginRequest()
        assertTrue(VESSDKFacade.openCommunity(activity, "https://club.example/c/1"))
        val start = game.pluginRequest()
        assertEquals(FastPluginManager.ACTION_START_ACTIVITY, start.action)
        val pluginIntent = start.getParcelableExtra<Intent>("pluginIntent")!!
        assertEquals("com.tencent.estv.activity.ESTVHomeTransparentActivity", pluginIntent.component!!.className)
        assertEquals("https://club.example/c/1", pluginIntent.getStringExtra("KEY_OPEN_URL"))
    }

    /** A newer plugin on the server replaces the cached one; an unchanged one is not fetched again. */
    @Test
    fun newerPluginReplacesTheCachedOne() {
        fun fetches(ver: Long) = backend.requests().count { it.path == "/estv/plugin$ver.zip" }
        giveVes(pluginVer = 2)
        game.init(activity)
        giveVes(pluginVer = 3)
        game.init(activity, initJson(openId = "o2"))
        assertEquals(3L, ESTUtil.getPluginVersion(FilePath.FILE_VES_PLUGIN))
        assertEquals("3", PluginDataHolder.getInstance().commonInfo.pluginVersion)
        // The third init sees the same plugin 3 config, so each version's zip is fetched exactly
        // once.
        game.init(activity, initJson(openId = "o3"))
        assertEquals(listOf(1, 1), listOf(fetches(2), fetches(3)))
        assertEquals("3", PluginDataHolder.getInstance().commonInfo.pluginVersion)
    }

    /** A skin patch that can't be unzipped fails as a patch, and init goes on with the cached skin. */
    @Test
    fun aBrokenSkinPatchKeepsTheCachedSkin() {
        giveVes()
        game.init(activity)
        backend.giveVes(backend.serve("estv/plugin2.zip", pluginZip(2), 2), backend.skinWithBrokenPatch(),
            mapOf("box_switch" to "1", "box_android_skin_patch_switch" to "1"))
        // The patch from skin 7 is cut short, so it fails while init still reports "1" and the
        // cached skin 7 stays.
        assertEquals("1", game.init(activity, initJson(openId = "o2")).getString("data"))
        assertEquals(7L, ESTUtil.getSkinVersion(FilePath.FILE_SKIN))
    }

    /** The plugin's "sendToQQ" call into the host hands the share on to QQ. */
    @Test
    fun pluginSharesToQQThroughTheHost() {
        giveVes()
        game.init(activity)
        var result = ""
        PluginDataHolder.getInstance().hostCaller.callHostMethod("sendToQQ",
            """{"scene":2,"appid":"q1","title":"Watch","summary":"live now","targetUrl":"https://club.example/live","imageUrl":"https://club.example/i.png"}""",
            IHostCaller.HostCallback { code, msg -> result = "$code $msg" })
        // The result is read right after the call, so the callback has already run when
        // callHostMethod returns.
        assertEquals("0 sendToQQ succ", result)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(listOf("com.tencent.mobileqq", "QQ"), listOf(share.`package`, share.getStringExtra("target")))
        assertEquals("Watch\nlive now\nhttps://club.example/live\nhttps://club.example/i.png", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** The plugin hears the game going to the background and back. */
    @Test
    fun pluginHearsTheGameGoToTheBackgroundAndBack() {
        giveVes()
        game.init(activity)
        // This takes the preload request so the next two are the lifecycle notifications.
        game.pluginRequest()
        // Pausing and stopping the activity puts the game in the background; the SDK forwards this
        // as an ACTION_CALL_METHOD request.
        controller.pause().stop()
        val background = game.pluginRequest()
        controller.restart().resume()
        val foreground = game.pluginRequest()
        assertEquals(listOf(FastPluginManager.ACTION_CALL_METHOD, FastPluginManager.ACTION_CALL_METHOD), listOf(background.action, foreground.action))
        assertEquals(listOf("notifyGameToBackground", "notifyGameToForeground"), listOf(background, foreground).map { it.getStringExtra("method") })
        assertEquals("com.tencent.estv.broadcasting.gamenotify.GameNotifyUtil", background.getStringExtra("className"))
    }
}
