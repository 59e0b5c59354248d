import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import com.alletia.cyriren.foreground_service.ForegroundService
import com.alletia.cyriren.galvalio.demo.TnetSampleActivity
import com.alletia.flutter.im.IdRes
import android.widget.FrameLayout
import com.alletia.cyriren.appwidget.friend.LargeListWidgetService
import com.alletia.cyriren.appwidget.CyrirenAppLargeWidget
import com.alletia.cyriren.appwidget.CyrirenAppSmallWidget
import com.alletia.cyriren.appwidget.battle.CyrirenBattleWidget
import com.alletia.cyriren.appwidget.comm.CyrirenCommercialWidget
import com.alletia.cyriren.appwidget.pk.CyrirenPopularVSWidget
import android.media.MediaPlayer
import android.net.Uri
import android.os.Process
import backend.BackendStandIn
import com.alletia.flutter.CyrirenSDK
import com.alletia.flutter.engine.DeeplinkActivity
import com.alletia.flutter.engine.LoadingActivity
import com.alletia.flutter.engine.ShortcutActivity
import com.alletia.flutter.hotfix.libapp.HotfixAppSoMgr
import com.alletia.flutter.hotfix.libapp.HotfixAppSoUtil
import com.alletia.flutter.im.SNSFlutterActivity
import com.tdatamaster.tdm.TDataMaster
import android.content.ComponentName
import android.content.IntentFilter
import com.tencent.estv.livesdk.LiveGame
import com.tencent.estv.livesdk.gameproc.ESTPluginManager
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.util.DataSource

/**
 * Starts the app under Robolectric as Android does, then plays the game's part (CyrirenSDK's
 * entry points) and Dart's (the channel calls), printing what each produced.
 * Run: mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val backend = BackendStandIn()
    private val android = Android()
    private val app get() = RuntimeEnvironment.getApplication()
    private val auth = "/club?openId=o1&uid=u1&ticket=t1&areaid=1&lang=en&game_scene=lobby"

    @After
    fun stop() = backend.stop()

    @Test
    fun run() {
        startApp(backend)
        println("== the app started (CyrirenInitProvider): user state ${CyrirenSDK.getInstalledWidgetType(app)}")

        // the backend's data: the club's asset package, a libapp.so patch and the remote config
        val page = "flutter_assets/assets/youtube_player.html"
        val assets = zipOf("flutter_assets/AssetManifest.json" to "{}", page to app.assets.open(page).reader().readText())
        backend.givePackage("config/get_client_framework", "pkg/assets.zip", assets, """{"separateAssets":1}""")
        val patch = zipOf("libapp.so" to "patched")
        backend.givePackage("config/client_version_update_appso", "pkg/patch.zip", patch, """{"hotfixAppSoVersion":"p1"}""")
        backend.setClientKv(mapOf("pre_launch" to "true", "test_download_speed" to "${backend.url()}/pkg/assets.zip"))

        println("== game: CyrirenSDK.event enter_game_lobby")
        android.event("""{"action":"enter_game_lobby","authInfo":"$auth","url":"codev://cyriren?from=app_widget&type=1&scence=lobby"}""")
        android.await { DartExecutor.running().any { it.entrypoint?.dartEntrypointFunctionName == "startFlutterService" } }
        val lobby = DartExecutor.running().first { it.entrypoint?.dartEntrypointFunctionName == "startFlutterService" }
        println("enter_game_lobby -> headless engine on startFlutterService, ${backend.requests().count { it.path == "/pkg/assets.zip" }} downloads of the package so far")
        android.await { TDataMaster.getInstance().events.any { it.params["name"] == "test_downloaded" } }
        println("speed test reported: ${TDataMaster.getInstance().events.last { it.params["name"] == "test_downloaded" }.params["code"]}")
        MethodChannel(lobby.dartSide, "com.sns/pre_handle_flutter").invokeMethod("notifyPreloadComplete", null)
        android.settle()
        println("Dart: notifyPreloadComplete -> the headless engine is gone: ${lobby !in DartExecutor.running()}")
        println("== game: CyrirenSDK.launchClub")
        CyrirenSDK.launchClub(app, auth)
        android.await { android.activities.any { it is SNSFlutterActivity } }
        println("screen: LoadingActivity, finished=${android.activities.first { it is LoadingActivity }.isFinishing}")
        val club = android.activities.last() as SNSFlutterActivity
        println("screen: SNSFlutterActivity, route=${club.initialRoute}")
        println("assets in use: ${FlutterInjector.instance().flutterLoader().customAssetsPath}")
        android.await { HotfixAppSoUtil.isPatchComplete() }
        println("libapp.so patch ready; the next engine starts with ${HotfixAppSoMgr.prepareFlutterEngine(app, Intent()).toArray().toList()}")

        println("== game: queries")
        println("getInstalledWidgetType=${CyrirenSDK.getInstalledWidgetType(app)} isClubRunning=${CyrirenSDK.isClubRunning(app)} isInClub=${CyrirenSDK.isInClub(app)}")

        println("== Dart: the club screen's native API")
        val dart = club.flutterEngine.dartExecutor.dartSide
        val api = "dev.flutter.pigeon.NativeApi"
        println("isTablet -> ${call(dart, api, "isTablet")}")
        for (action in listOf("sns.action.CHECK_CAN_DRAW_OVERLAYS", "sns.action.NEED_REQ_SHORTCUT_PERM", "sns.action.CHECK_IS_MIUI")) {
            println("handleRequest $action -> ${call(dart, api, "handleRequest", mapOf("action" to action))}")
        }
        println("handleRequest pkg_installed -> ${call(dart, api, "handleRequest", mapOf("action" to "pkg_installed", "pkg" to app.packageName))}")
        call(dart, api, "sendBroadcast", mapOf("action" to "sns.action.NEED_KEEP_SCREEN_ON", "is_need_screen_on" to true))
        println("sendBroadcast NEED_KEEP_SCREEN_ON -> window flags ${Integer.toHexString(club.window.attributes.flags)}")
        call(dart, api, "sendBroadcast", mapOf("action" to "sns.action.set_orientation", "orientation" to 2, "is_lock" to true))
        println("sendBroadcast set_orientation 2 -> requestedOrientation ${club.requestedOrientation}")
        call(dart, api, "sendBroadcast", mapOf("action" to "sns.action.REQUEST_OVERLAY_PERM"))
        android.settle()
        println("sendBroadcast REQUEST_OVERLAY_PERM -> opened ${android.outside.last().action}")

        println("== Dart: the audio API")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val audio = "dev.flutter.pigeon.AudioApi"
        println("startRecord -> ${call(dart, audio, "startRecord", mapOf("path" to "u1"))}")
        val recorded = call(dart, audio, "stopRecord") as Map<*, *>
        println("stopRecord -> $recorded")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded["path"] as String), ShadowMediaPlayer.MediaInfo(1500, 0))
        println("playAudio -> ${call(dart, audio, "playAudio", recorded)}")

        println("== Dart: the plugins")
        call(dart, "flutter_flog", "init", mapOf("level" to 2, "debug" to false, "filePath" to "${app.filesDir}/xlog"))
        call(dart, "flutter_flog", "write", mapOf("level" to 2, "tag" to "dart", "text" to "hello from Dart"))
        call(dart, "flutter_flog", "flush")
        val logPath = call(dart, "flutter_flog", "getLogFilePath") as String
        println("flutter_flog getLogFilePath -> $logPath, which holds: ${java.io.File(logPath).readLines().last()}")
        for (method in listOf("getPlatformVersion", "isJailBroken", "isRealDevice", "isVpnActive", "getBuildId", "isAppForeground", "syncEngineMonitor")) {
            println("flutter_qapm $method -> ${call(dart, "flutter_qapm", method)}")
        }
        println("deviceinfo getDeviceBaseInfo -> ${call(dart, "deviceinfo", "getDeviceBaseInfo")} (read from /proc and /sys, which this machine lacks)")
        println("tdm_plugin reportEvent -> ${call(dart, "com.alletia.cyriren/tdm_plugin", "reportEvent", mapOf("eventId" to "club_click", "payload" to mapOf("k" to "v")))}," +
            " TDataMaster got ${TDataMaster.getInstance().events.last().name}")
        call(dart, "foreground_service", "startService")
        android.settle()
        val foreground = shadowOf(android.services.getValue(ForegroundService::class.java).get())
        println("foreground_service startService -> notification ${foreground.lastForegroundNotificationId}: ${foreground.lastForegroundNotification.extras.getString("android.title")}")
        call(dart, "foreground_service", "stopService")

        println("== Dart: the floating player")
        ShadowSettings.setCanDrawOverlays(true)
        call(dart, api, "sendBroadcast", mapOf("action" to "sns.action.SHOW_PIP", "videoData" to "vid42", "id" to "feed1", "mediaSource" to 1, "is_mute" to true))
        val pip = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.last()
        val player = shadowOf(pip.findViewById<android.webkit.WebView>(IdRes.webView))
        println("SHOW_PIP YouTube -> overlay window with the page for vid42: ${player.lastLoadDataWithBaseURL.data.contains("vid42")}")
        pip.findViewById<android.view.View>(IdRes.mute).performClick()
        println("mute button -> ${player.lastEvaluatedJavascript}")
        call(dart, api, "sendBroadcast", mapOf("action" to "sns.action.DISMISS_PIP"))
        println("DISMISS_PIP -> overlay gone: ${pip.parent == null && !pip.isAttachedToWindow}")

        println("== game: CyrirenSDK.event")
        android.event("""{"action":"auth_info_change","authInfo":"/club?openId=o2&uid=u2&ticket=t2&lang=en"}""")
        println("auth_info_change -> cached sns_info ${com.alletia.flutter.support.SnsAuthHelper.getCachedSnsInfo()?.substringBefore("&ticket")}")
        android.event("""{"action":"game_activity_lifecycle","event":"{\"name\":\"onCreate\",\"uri\":\"codev://cyriren?from=app_widget&type=2&scene=lobby\"}"}""")
        println("game_activity_lifecycle -> reported ${TDataMaster.getInstance().events.last { it.params["name"] == "new_launch_from_widget" }.params}")
        android.event("""{"action":"toggle_danmu","authInfo":"$auth","status":true}""")
        android.event("""{"action":"toggle_live_entry","authInfo":"$auth","status":true}""")
        println("toggle_danmu, toggle_live_entry -> sent to the club service (nothing in it shows them)")

        println("== game: requestInstallWidget / requestInstallFriendWidget")
        CyrirenSDK.requestInstallWidget(app, 2, auth, "lobby")
        android.settle()
        CyrirenSDK.requestInstallFriendWidget(app, auth, "lobby")
        android.settle()
        println("pin requests reported: ${TDataMaster.getInstance().events.count { it.name == "game_install_widget" }}")

        println("== the system opens links: DeeplinkActivity, ShortcutActivity")
        android.open(Intent(Intent.ACTION_VIEW, Uri.parse("codev://cyriren/news?id=7")).setClass(app, DeeplinkActivity::class.java))
        println("codev://cyriren/news?id=7 -> ${(android.activities.last() as SNSFlutterActivity).initialRoute}")

        android.open(Intent(app, ShortcutActivity::class.java))
        println("home-screen shortcut -> ${(android.activities.last() as SNSFlutterActivity).initialRoute}")

        println("== the launcher: home-screen widgets, with the backend's data")
        val now = System.currentTimeMillis() / 1000
        val friends = """[{"uid":1,"nickname":"Ann","onlineValue":"1"},{"uid":2,"nickname":"Bo","onlineValue":"3"},{"uid":3,"nickname":"Cy","onlineValue":"2","lastLoginTime":${now - 7300}}]"""
        backend.reply("widget/info", """{"md5":"f1","friends":{"onlineFriends":2,"list":$friends}}""")
        backend.reply("widget/pkinfo", """{"md5":"p1","pkInfo":{"pkRound":{"round":2,"pkType":"1","pkStatus":"3","endTime":${now + 3 * 86400 + 5 * 3600 + 60}},""" +
            """"pkPopularity":[{"player":{"openid":"a","nickname":"Ann"},"popularity":30},{"player":{"openid":"b","nickname":"Bo"},"popularity":10}]}}""")
        backend.reply("widget/shop", app.assets.open("match1.json").reader().readText())
        backend.reply("widget/cbrinfo", app.assets.open("battle.json").reader().readText())
        val shown = mapOf(CyrirenAppLargeWidget::class.java to "Friends online: 2", CyrirenAppSmallWidget::class.java to "Friends online",
            CyrirenPopularVSWidget::class.java to "Round 2", CyrirenCommercialWidget::class.java to "680", CyrirenBattleWidget::class.java to "12 d")
        for ((cls, text) in shown) {
            val id = android.addWidget(cls)
            android.await { text in android.widgetTexts(id) }
            println("${cls.simpleName} #$id shows ${android.widgetTexts(id)}")
        }
        val rows = Robolectric.buildService(LargeListWidgetService::class.java).create().get()
            .onGetViewFactory(Intent().putExtra("friend_list_data", friends)).apply { onCreate(); onDataSetChanged() }
        println("its friend list rows: ${(0 until rows.count).map { texts(rows.getViewAt(it).apply(app, FrameLayout(app))) }}")

        println("== the QUIC demo screens")
        backend.reply("sample/image.png", okhttp3.mockwebserver.MockResponse().setBody(okio.Buffer().write(app.resources.openRawResource(com.alletia.cyriren.R.drawable.ic_club).readBytes())))
        android.open(Intent(app, TnetSampleActivity::class.java))
        android.activities.last().findViewById<EditText>(galvalio.demo.res.R.id.urlText).setText("${backend.url()}/sample/image.png")
        android.activities.last().findViewById<Button>(galvalio.demo.res.R.id.load_button).performClick()
        android.settle()
        val result = android.activities.last()
        android.await { texts(result.window.decorView).any { it.startsWith("total_ms") } }
        println("ResultActivity -> ${texts(result.window.decorView)}")

        println("== game: CyrirenSDK.gameStart(true), gameLogout")
        CyrirenSDK.gameStart(app, true)
        android.settle()
        println("gameStart -> the club's process killed: ${ShadowProcess.wasKilled(Process.myPid())}")
        CyrirenSDK.gameLogout(app)
        android.settle()
        println("gameLogout -> cached sns_info '${com.alletia.flutter.support.SnsAuthHelper.getCachedSnsInfo()}', isInClub=${CyrirenSDK.isInClub(app)}")
    }

    /**
     * The estv SDK (livesdk side), as an Android-native game calls it from its activity, and the
     * plugin's calls into the game.
     */
    @Test
    fun estvLiveSdk() {
        backend.start()
        val game = LiveGame(backend) // a 64-bit arm phone; the game hears the SDK on an observer
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        fun pluginStarts() = game.pluginRequest().getParcelableExtra("pluginIntent", Intent::class.java)!!.component!!.className
        println("== game: ESTPluginManager.available2 before init -> ${ESTPluginManager.available2()}")
        game.giveServer(switches = mapOf("box_switch" to "1", "popup_win_switch" to "1", "entry_msgbox" to "1"))
        val upload = java.net.URLEncoder.encode("${backend.url()}/upload", "UTF-8")
        val box = org.json.JSONObject(mapOf("upload_url" to upload, "upload_key" to "k9")).toString()
        backend.reply("v1/messagebox/pull_entry_msgbox", org.json.JSONObject(mapOf("result" to 0, "data" to mapOf("seq" to 5,
            "message_list" to listOf(mapOf("message_type" to 1, "message_content" to box))))).toString())
        backend.reply("upload", "{}")
        println("== game: ESTPluginManager.init(activity, params, 3 = Android native), then listens on getGameCallSubject()")
        println("the game heard: ${game.init(screen)}")
        println("the plugin's process service was asked: ${game.pluginRequest("com.tencent.estv.shadow.LOAD_PLUGIN").let { "${it.action} ${it.component!!.shortClassName}" }}")
        println("available(p1) -> ${ESTPluginManager.available("p1")}, available(p9) -> ${ESTPluginManager.available("p9")}, available2 -> ${ESTPluginManager.available2()}")
        println("== game: firePlugin, openPopWindow, openCommunity")
        println("firePlugin(p1, 1) -> ${ESTPluginManager.firePlugin("p1", 1)}, the plugin was asked to start ${pluginStarts()}")
        println("openPopWindow -> ${ESTPluginManager.openPopWindow()}, the plugin was asked to start ${pluginStarts()}; again -> ${ESTPluginManager.openPopWindow()}")
        println("openCommunity -> ${ESTPluginManager.openCommunity("https://club.example/c/1")}")
        println("== game: getRoomList, reportAtta")
        backend.reply("unite/v1/tvservice/get_roomlist", """{"result":0,"data":{"room_list":[{"room_id":"r1","title":"Final"}]}}""")
        ESTPluginManager.getRoomList("{}")
        awaitMain { game.messages.size == 2 }
        println("getRoomList -> the game heard: ${game.messages[1]}")
        ESTPluginManager.reportAtta("live_entry", "click", arrayOf("p1"))
        awaitMain { backend.requests().any { it.path == "/kv" && it.body.clone().readUtf8().contains("event_type=click") } }
        println("reportAtta -> Track sent: ${backend.requests().last { it.path == "/kv" && it.body.clone().readUtf8().contains("event_type=click") }.body.clone().readUtf8().split("&").filter { it.startsWith("event_") || it.startsWith("v1=") }}")
        println("== the plugin calls the game engine; the game answers")
        game.answer = { json, result -> result.success(0, "jumped to " + org.json.JSONObject(json).getString("data")) }
        println("callGameEngine -> ${game.pluginCallsGame("""{"type":"10","data":"lobby"}""")}")
        println("== the plugin runs game functions by key (WeChat is installed on this phone; MSDK and Midas are not to be had)")
        val wechat = ComponentName("com.tencent.mm", "com.tencent.mm.ShareUI")
        shadowOf(app.packageManager).addActivityIfNotPresent(wechat)
        shadowOf(app.packageManager).addIntentFilterForActivity(wechat, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
        println("shareFun -> ${game.pluginCallsFunction("shareFun", """{"type":2,"scene":1,"appId":"w1","title":"Final","desc":"Live now","url":"https://club.example/l"}""")}, " +
            "handed on: ${shadowOf(screen).nextStartedActivity.let { "${it.`package`}: ${it.getStringExtra(Intent.EXTRA_TEXT)!!.replace("\n", " | ")}" }}")
        println("OpenMSDKWebView type 1 -> ${game.pluginCallsFunction("OpenMSDKWebView", """{"type":1,"url":"https://club.example/w"}""")}")
        println("OpenMSDKWebView type 2 -> ${game.pluginCallsFunction("OpenMSDKWebView", """{"type":2,"url":"mqqapi://mini/1"}""")}, opened ${shadowOf(screen).nextStartedActivity.dataString}")
        println("MidasPay -> ${game.pluginCallsFunction("MidasPay", """{"offerId":"o1","num":6,"accountType":"1"}""")}")
        println("GetMSDKUrl -> ${game.pluginCallsFunction("GetMSDKUrl", """{"url":"https://club.example/m"}""")}")
        println("== another user inits; the message box asks for the logs")
        println("the game heard: ${game.init(screen, LiveGame.initJson("o2"))}")
        awaitMain { backend.requests().any { it.path!!.startsWith("/upload") } }
        val sent = backend.requests().last { it.path!!.startsWith("/upload") }
        val names = java.util.zip.ZipInputStream(java.io.ByteArrayInputStream(sent.body.readByteArray())).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        println("uploaded with upload_key=${sent.requestUrl!!.queryParameter("upload_key")}: $names")
        println("== game: quitLiveSdk")
        println("quitLiveSdk -> ${ESTPluginManager.quitLiveSdk(screen, "{}")}, the SDK's process ended: ${ShadowProcess.wasKilled(Process.myPid())}")
        game.stop()
    }

    private fun call(dart: BinaryMessenger, channel: String, method: String, args: Any? = null) = android.call(dart, channel, method, args)
}
