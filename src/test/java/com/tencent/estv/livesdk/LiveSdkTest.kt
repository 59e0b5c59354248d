package com.tencent.estv.livesdk

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Binder
import android.os.Looper
import android.os.Process
import backend.BackendStandIn
import awaitMain
import com.tencent.estv.livesdk.gameproc.ESTPluginManager
import com.tencent.estv.livesdk.pluginproc.InitData
import com.tencent.estv.livesdk.service.IPCMessage
import com.tencent.estv.livesdk.service.PluginProcessService
import com.tencent.estv.livesdk.utils.SPUtils
import com.tencent.estv.shadow.common.whitelist.PluginCallback
import com.tencent.estv.shadow.common.whitelist.PluginDataHolder
import com.tencent.estv.ves.host.manager.FastPluginManager
import com.tencent.estv.ves.skinWithBrokenPatch
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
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
import java.io.ByteArrayInputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Duration
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class LiveSdkTest {
    private val backend = BackendStandIn()
    private lateinit var game: LiveGame
    private val app get() = RuntimeEnvironment.getApplication()
    private val screen by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before
    fun setUp() {
        backend.start()
        game = LiveGame(backend)
    }

    @After
    fun tearDown() {
        game.stop()
        backend.stop()
    }

    /** Time passes (the SDK lets a screen-opening call through once a second). */
    private fun later(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun awaitRequest(path: String): RecordedRequest {
        var request: RecordedRequest? = null
        awaitMain { backend.requests().lastOrNull { it.requestUrl!!.encodedPath() == path }?.also { request = it } != null }
        return request!!
    }

    /** init binds the SDK's service, which runs the flow, preloads the plugin and tells the game. */
    @Test
    fun initRunsTheFlowAndTellsTheGame() {
        game.giveServer()
        assertEquals("""{"type":"3","data":"1"}""", game.init(screen).toString())
        val preload = game.pluginRequest(FastPluginManager.ACTION_LOAD)
        assertEquals("com.tencent.estv.host.PluginProcessPPS" to "shadow-app", preload.component!!.className to preload.getStringExtra("partKey"))
        assertEquals("2", PluginDataHolder.getInstance().commonInfo.pluginVersion)
    }

    /** The two processes' calls, and the answers, cross the binder (the proxies) intact. */
    @Test
    fun callsCrossTheProcessBoundary() {
        game.giveServer()
        val heard = ArrayList<String>()
        val host = object : IHostCallback.Stub() {
            override fun callGameEngine(engineInfo: String, callbackUUID: String) { heard += engineInfo }
            override fun callGameProcess(message: IPCMessage, callbackUUID: String) { heard += "${message.method} ${message.param} ${message.bytes.size}" }
        }
        val service = Robolectric.buildService(PluginProcessService::class.java).create().get()
        val controller = IPluginController.Stub.asInterface(Remote(service.onBind(Intent()) as Binder))
        controller.setHostCallback(IHostCallback.Stub.asInterface(Remote(host)))
        controller.init(JSONObject(mapOf("init" to LiveGame.initJson(), "local_switch" to "{}")).toString())
        awaitMain(20_000) { heard.isNotEmpty() }
        assertEquals(listOf("""{"type":"3","data":"1"}""", """{"type":"1"}""", "true"), heard + controller.available("p1") + "${controller.available2()}")
        PluginDataHolder.getInstance().callGameProcess("shareFun", "{}", byteArrayOf(7), null)
        assertEquals("shareFun {} 1", heard.last())
    }

    /** A skin patch that can't be unzipped fails as a patch, and init goes on with the cached skin. */
    @Test
    fun aBrokenSkinPatchKeepsTheCachedSkin() {
        game.giveServer()
        game.init(screen)
        game.giveServer(switches = mapOf("box_switch" to "1", "box_android_skin_patch_switch" to "1"), skin = backend.skinWithBrokenPatch())
        assertEquals("""{"type":"3","data":"1"}""", game.init(screen, LiveGame.initJson("o2")).toString())
        assertEquals("""{"type":"1"}""", ESTPluginManager.available("p1"))
    }

    /** Availability follows the init state and the server's product list. */
    @Test
    fun availableFollowsInitAndProducts() {
        assertEquals("" to false, ESTPluginManager.available("p1") to ESTPluginManager.available2())
        game.giveServer()
        game.init(screen)
        assertEquals("""{"type":"1"}""", ESTPluginManager.available("p1"))
        assertEquals("""{"type":"3","data":"暂未开放"}""", ESTPluginManager.available("p9"))
        assertTrue(ESTPluginManager.available2())
    }

    /** firePlugin starts the plugin's live home through Shadow, for an open product only. */
    @Test
    fun firePluginStartsLiveHome() {
        game.giveServer()
        game.init(screen)
        assertFalse(ESTPluginManager.firePlugin("p9", 2))
        later()
        assertTrue(ESTPluginManager.firePlugin("p1", 2))
        val start = game.pluginRequest().getParcelableExtra("pluginIntent", Intent::class.java)!!
        assertEquals("com.tencent.estv.activity.LiveHomeActivity" to 2, start.component!!.className to start.getIntExtra("KEY_SOURCE", 0))
        assertEquals("p1", PluginDataHolder.getInstance().productId)
    }

    /** openPopWindow starts the plugin's popup through Shadow. */
    @Test
    fun openPopWindowStartsThePopup() {
        game.giveServer()
        game.init(screen)
        assertTrue(ESTPluginManager.openPopWindow())
        assertEquals("com.tencent.estv.activity.LivePopActivity",
            game.pluginRequest().getParcelableExtra("pluginIntent", Intent::class.java)!!.component!!.className)
    }

    /** The popup opens only with its switch on, its config given, a network, and out of its cooldown. */
    @Test
    fun popupGates() {
        game.giveServer(popup = null)
        game.init(screen)
        assertFalse(ESTPluginManager.openPopWindow())
        game.giveServer(switches = mapOf("box_switch" to "1"))
        game.init(screen, LiveGame.initJson("o2"))
        later()
        assertFalse(ESTPluginManager.openPopWindow())
        game.giveServer()
        game.init(screen, LiveGame.initJson("o3"))
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val active = connectivity.activeNetworkInfo
        val network = shadowOf(connectivity)
        network.setActiveNetworkInfo(null)
        later()
        assertFalse(ESTPluginManager.openPopWindow())
        network.setActiveNetworkInfo(active)
        later()
        assertTrue(ESTPluginManager.openPopWindow())
        // the popup's time is stored in the background
        awaitMain { app.getSharedPreferences(SPUtils.SPTAG, 0).contains(SPUtils.POPUP_WIN_AT) }
        later()
        assertFalse(ESTPluginManager.openPopWindow())
    }

    /** openCommunity answers false, as the plugin process's version does, and starts nothing. */
    @Test
    fun openCommunityAnswersFalse() {
        game.giveServer()
        game.init(screen)
        game.pluginRequest(FastPluginManager.ACTION_LOAD)
        assertFalse(ESTPluginManager.openCommunity("https://club.example/c/1"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    /** getRoomList asks the server and the game hears the rooms as a type-9 message. */
    @Test
    fun roomListReachesTheGame() {
        game.giveServer()
        game.init(screen)
        backend.reply("unite/v1/tvservice/get_roomlist", """{"result":0,"data":{"room_list":[{"room_id":"r1"}]}}""")
        ESTPluginManager.getRoomList("{}")
        awaitMain { game.messages.size == 2 }
        assertEquals("""{"type":"9","data":"{\"room_list\":[{\"room_id\":\"r1\"}]}"}""", game.messages[1])
    }

    /** quitLiveSdk ends the SDK's process, and the game does not bind it again. */
    @Test
    fun quitEndsTheProcess() {
        game.giveServer()
        game.init(screen)
        assertTrue(ESTPluginManager.quitLiveSdk(screen, "{}"))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        later(10)
        game.serviceDies()
        assertEquals(emptyList<Any>(), shadowOf(app).boundServiceConnections)
    }

    /** reportAtta sends the game's event through Track. */
    @Test
    fun reportAttaSendsTheEvent() {
        game.giveServer()
        game.init(screen)
        ESTPluginManager.reportAtta("elem1", "click", arrayOf("x"))
        var form: Map<String, String> = emptyMap()
        awaitMain {
            form = backend.requests().filter { it.requestUrl!!.encodedPath() == "/kv" }.map { request ->
                request.body.clone().readUtf8().split("&").associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            }.lastOrNull { it["event_type"] == "click" } ?: emptyMap()
            form.isNotEmpty()
        }
        assertEquals(listOf("elem1", "x"), listOf(form["event_name"], form["v1"]))
    }

    /** A plugin message reaches the game's observer, and the game's answer comes back to the plugin. */
    @Test
    fun pluginMessageReachesTheGameAndBack() {
        game.giveServer()
        game.init(screen)
        game.answer = { json, result -> result.success(0, "heard " + JSONObject(json).getString("type")) }
        assertEquals(0 to "heard 10", game.pluginCallsGame("""{"type":"10","data":"jump"}"""))
        assertEquals("""{"type":"10","data":"jump"}""", game.messages.last())
    }

    /** A plugin message that the box was left (type "1") ends the SDK's process; 200 ms later the game binds and inits it again. */
    @Test
    fun leavingTheBoxRestartsTheSdk() {
        game.giveServer()
        game.init(screen)
        game.answer = { _, result -> result.success(0, "ok") }
        assertEquals(0 to "ok", game.pluginCallsGame("""{"type":"1"}"""))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        later()
        awaitMain { game.messages.size == 3 }
        assertEquals("""{"type":"3","data":"1"}""", game.messages[2])
    }

    /** A plugin message that the game does not answer ends in the 5 s timeout. */
    @Test
    fun unansweredMessageTimesOut() {
        game.giveServer()
        game.init(screen)
        var result: Pair<Int, String>? = null
        PluginDataHolder.getInstance().callGameEngine("""{"type":"10"}""", PluginCallback { code, msg -> result = code to msg })
        later(4)
        assertEquals(null, result)
        later(1)
        assertEquals(-2 to "time out", result)
    }

    /** Game functions by key, each answering through the plugin controller. */
    @Test
    fun gameFunctionsAnswerThePlugin() {
        game.giveServer()
        game.init(screen)
        val wechat = ComponentName("com.tencent.mm", "com.tencent.mm.ShareUI")
        shadowOf(app.packageManager).addActivityIfNotPresent(wechat)
        shadowOf(app.packageManager).addIntentFilterForActivity(wechat, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
        assertEquals(0 to "", game.pluginCallsFunction("shareFun", """{"type":2,"scene":2,"appId":"w1","title":"Final","desc":"Live now","url":"https://club.example/l"}"""))
        val share = shadowOf(screen).nextStartedActivity
        assertEquals("com.tencent.mm" to "Final\nLive now\nhttps://club.example/l", share.`package` to share.getStringExtra(Intent.EXTRA_TEXT))

        assertEquals(-1 to "openWebView fail", game.pluginCallsFunction("OpenMSDKWebView", """{"type":1,"url":"https://club.example/w"}"""))
        assertEquals(0 to "success", game.pluginCallsFunction("OpenMSDKWebView", """{"type":2,"url":"mqqapi://mini/1"}"""))
        assertEquals(Intent.ACTION_VIEW to "mqqapi://mini/1", shadowOf(screen).nextStartedActivity.let { it.action to it.dataString })

        val (code, paid) = game.pluginCallsFunction("MidasPay", """{"offerId":"o1","num":6,"accountType":"1"}""")
        assertEquals(0 to -2, code to JSONObject(paid).getInt("resultCode"))
        assertEquals(-1 to "getMsdkUrl fail", game.pluginCallsFunction("GetMSDKUrl", """{"url":"https://club.example/m"}"""))
    }

    /**
     * A message-box entry of type 1 zips the SDK's log files and uploads them where it says
     * (the day's first init clears the logs, so the next init has them to send).
     */
    @Test
    fun messageBoxUploadsTheLogs() {
        val uploadUrl = URLEncoder.encode("${backend.url()}/upload", "UTF-8")
        game.giveServer(switches = mapOf("box_switch" to "1", "entry_msgbox" to "1"))
        val content = JSONObject(mapOf("upload_url" to uploadUrl, "upload_key" to "k9")).toString()
        val message = mapOf("message_type" to 1, "message_content" to content)
        backend.reply("v1/messagebox/pull_entry_msgbox", JSONObject(mapOf("result" to 0, "data" to mapOf("seq" to 5, "message_list" to listOf(message)))).toString())
        backend.reply("upload", "{}")
        game.init(screen)
        game.init(screen, LiveGame.initJson("o2"))
        val upload = awaitRequest("/upload")
        assertEquals("k9", upload.requestUrl!!.queryParameter("upload_key"))
        val names = ZipInputStream(ByteArrayInputStream(upload.body.readByteArray())).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        assertEquals(listOf("tga_plugin.txt"), names)
    }

    /** Init ends with "0" when a step fails (here the server's box switch is off), and nothing is available. */
    @Test
    fun initFailsWhenAStepFails() {
        game.giveServer(switches = mapOf("box_switch" to "0"))
        assertEquals("""{"type":"3","data":"0"}""", game.init(screen).toString())
        assertEquals("""{"type":"3","data":"正在加载中，请稍后"}""", ESTPluginManager.available("p1"))
        // params without the game's init part are logged, not thrown at the game
        InitData.getInstance().initParamBean = null
        InitData.getInstance().setParams(app, "{}")
    }

    /**
     * After its service goes away the game binds it again, 10 s after the last rebind at the
     * soonest, and at most 5 times after an init; each bind inits again.
     */
    @Test
    fun rebindsAreLimited() {
        game.giveServer()
        game.init(screen)
        later(10)
        game.serviceDies()
        awaitMain { game.messages.size == 2 }
        game.serviceDies()
        assertEquals(emptyList<Any>(), shadowOf(app).boundServiceConnections)
        game.init(screen)
        repeat(5) {
            later(10)
            game.serviceDies()
            awaitMain { game.messages.size == it + 4 }
        }
        later(10)
        game.serviceDies()
        assertEquals(emptyList<Any>(), shadowOf(app).boundServiceConnections)
        assertEquals(List(8) { """{"type":"3","data":"1"}""" }, game.messages)
    }
}
