/*
 * Drives several SDKs inside a Robolectric-run application, one JUnit test per SDK, playing the
 * caller's part (game entry points, Dart channel calls, plugin calls) and printing what each call
 * produced. Each test gives `backend` its replies first and then calls an entry point. It then
 * blocks on `android.await`, `awaitMain` or a settled looper until an effect can be seen, such as
 * a recorded request, a log line, a started activity or a callback value, and only then reads it.
 * The two fields `backend` and `android` hold all shared state, and `stop` runs after every test
 * to shut the backend down. Within a test the order matters, because a reply registered after the
 * call that fetches it is never seen.
 */
import android.Manifest
import android.app.Activity
import android.content.pm.PackageInfo
import android.provider.MediaStore
import android.view.View
import android.R as AndroidR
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
import com.tencent.estv.ves.VESSDKFacade
import com.tencent.estv.ves.VesGame
import com.tencent.estv.ves.giveVes
import com.tencent.estv.ves.initJson
import com.tencent.estv.ves.pluginZip
import com.tencent.estv.ves.serve
import com.tencent.estv.ves.shadow.common.PluginDataHolder
import com.tencent.estv.ves.skinZip
import android.content.ComponentName
import android.content.IntentFilter
import com.tencent.estv.livesdk.LiveGame
import com.tencent.estv.livesdk.gameproc.ESTPluginManager
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import com.tencent.grobot.api.CoreActivity
import com.tencent.grobot.api.GRobot
import com.tencent.grobot.api.IsolateWebViewActivity
import com.tencent.grobot.core.GRobotManager
import com.tencent.grobot.nb.modules.sse.SSENetImpl
import com.tencent.grobot.voice.VoiceService
import com.tencent.grobot_hippy.mtt.hippy.modules.Promise
import com.tencent.grobot_hippy.mtt.hippy.modules.javascriptmodules.EventDispatcher
import com.tencent.up.nb.core.NBBaseContainer
import android.os.Looper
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
import android.media.MediaMetadataRetriever
import com.tencent.icreate.download.DownloadEntity
import com.tencent.icreate.download.DownloadManager
import com.tencent.icreate.download.IMultiDownloadListener
import com.tencent.icreate.render.ICreateKit
import com.tencent.icreate.render.PlayType
import com.tencent.icreate.render.TemplateRender
import com.tencent.icreate.render.model.ClipsData
import com.tencent.icreate.render.model.EffectData
import com.tencent.icreate.render.model.EffectExt
import com.tencent.icreate.render.model.RenderData
import com.tencent.icreate.render_register.ICreateRegister
import com.tencent.icreate.render_register.entity.Licence
import com.tencent.icreate.render_register.lightsdk.LightRegConfig
import com.tencent.icreate.render_register.lightsdk.ProcessBitCheck
import com.tencent.tavcut.core.TavCut
import com.tencent.tavcut.core.render.exporter.ExportOutput
import com.tencent.tavcut.core.render.exporter.IExporter
import com.tencent.tavcut.core.render.player.TavCutPlayer
import java.io.File
import org.robolectric.shadows.ShadowMediaMetadataRetriever
// filament
import android.graphics.SurfaceTexture
import android.view.TextureView
import com.tencent.filament.FilamentHost
import com.tencent.filament.zplan.FilamentConstant
import com.tencent.filament.zplan.IAnimationListener
import com.tencent.filament.zplan.ReloadAvatarListener
import com.tencent.filament.zplan.avatar.ZPlanAvatarResourceHelper
import com.tencent.filament.zplan.avatar.model.EnumUserGender
import com.tencent.filament.zplan.data.RenderSize
import com.tencent.filament.zplan.listener.IJsEventListener
import com.tencent.filament.zplan.render.impl.FilamentJSApp
import com.tencent.filament.zplan.render.impl.FilamentNativeRender
import com.tencent.filament.zplan.statistic.Step
import com.tencent.filament.zplan.view.controller.GYAIAvatarController
import com.tencent.filament.zplan.view.controller.GYFZPlanController
import com.tencent.filament.zplanservice.cpp.ZPlanFilamentDownloader
import com.tencent.filament.zplanservice.proxy.api.channel.ETagInfo
import com.tencent.zplan.zplantracing.ZPlanSpanFactory
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import com.tencent.codev_icreate.CodeVCreatorDialog
import com.tencent.codev_icreate.CodeVICreator
import com.tencent.codev_icreate.creatorServer
import com.tencent.codev_icreate.R as CreatorR
import android.os.Environment

/**
 * Starts the app under Robolectric as Android does, then plays the game's part (CyrirenSDK's
 * entry points) and Dart's (the channel calls), printing what each produced.
 * Run: mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * JUnit makes a new instance of the class for each test method, so each test gets a fresh
     * backend, and `stop` closes it after that test.
     */
    private val backend = BackendStandIn()
    /**
     * Shared helper for the runs below: it sends game events, waits on conditions (`await`),
     * drains posted work (`settle`), opens intents and tracks started activities, services,
     * outgoing intents and widget texts.
     */
    private val android = Android()
    /**
     * A getter, not a stored value, so every access reads the application of the test that is
     * running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val auth = "/club?openId=o1&uid=u1&ticket=t1&areaid=1&lang=en&game_scene=lobby"

    /**
     * Runs after every test, including ones that throw, so no test leaves the backend running for
     * the next.
     */
    @After
    fun stop() = backend.stop()

    /**
     * One long scenario whose steps depend on each other: the account from the first event, the
     * packages given before the lobby event, and the club screen opened by `launchClub` are all
     * used by later steps.
     */
    @Test
    fun run() {
        // The application is brought up before any SDK call, so the widget-type query on the next
        // line already sees the initialised SDK.
        startApp(backend)
        println("== the app started (CyrirenInitProvider): user state ${CyrirenSDK.getInstalledWidgetType(app)}")
        // Credentials are sent before the first widget is added, so that widget's refresh runs
        // after the account has been given.
        android.event("""{"action":"auth_info_change","authInfo":"$auth"}""")
        val early = android.addWidget(CyrirenCommercialWidget::class.java)
        // Polls until the text "680" appears; the backend has no `widget/shop` reply yet, and the
        // printed line attributes this text to the bundled match1.json.
        android.await { "680" in android.widgetTexts(early) }
        println("a shop widget, its request failing (the backend has no shop data yet) -> the bundled match1.json: ${android.widgetTexts(early)}")

        // the backend's data: the club's asset package, a libapp.so patch and the remote config
        val page = "flutter_assets/assets/youtube_player.html"
        // The package holds an empty asset manifest plus the app's own copy of the player page,
        // read from its assets, so the page served from the package has the same content.
        val assets = zipOf("flutter_assets/AssetManifest.json" to "{}", page to app.assets.open(page).reader().readText())
        backend.givePackage("config/get_client_framework", "pkg/assets.zip", assets, """{"separateAssets":1}""")
        val patch = zipOf("libapp.so" to "patched")
        backend.givePackage("config/client_version_update_appso", "pkg/patch.zip", patch, """{"hotfixAppSoVersion":"p1"}""")
        backend.setClientKv(mapOf("pre_launch" to "true", "test_download_speed" to "${backend.url()}/pkg/assets.zip"))

        println("== game: CyrirenSDK.event enter_game_lobby")
        android.event("""{"action":"enter_game_lobby","authInfo":"$auth","url":"codev://cyriren?from=app_widget&type=1&scence=lobby"}""")
        // The headless engine starts asynchronously, so this waits before the `first` call on the
        // next line, which would otherwise throw NoSuchElementException.
        android.await { DartExecutor.running().any { it.entrypoint?.dartEntrypointFunctionName == "startFlutterService" } }
        val lobby = DartExecutor.running().first { it.entrypoint?.dartEntrypointFunctionName == "startFlutterService" }
        // Counts recorded requests for the package path at this moment; more can arrive later from
        // the speed test.
        println("enter_game_lobby -> headless engine on startFlutterService, ${backend.requests().count { it.path == "/pkg/assets.zip" }} downloads of the package so far")
        // Waits for the speed test's report in the TDataMaster event list; `last` then reads the
        // newest such event in case there are several.
        android.await { TDataMaster.getInstance().events.any { it.params["name"] == "test_downloaded" } }
        println("speed test reported: ${TDataMaster.getInstance().events.last { it.params["name"] == "test_downloaded" }.params["code"]}")
        // Sends the method on the headless engine's `dartSide`, so the Android handler receives it
        // as if Dart had called it; `settle` then lets the teardown run before membership in
        // `running()` is checked.
        MethodChannel(lobby.dartSide, "com.sns/pre_handle_flutter").invokeMethod("notifyPreloadComplete", null)
        android.settle()
        println("Dart: notifyPreloadComplete -> the headless engine is gone: ${lobby !in DartExecutor.running()}")
        println("== game: CyrirenSDK.launchClub")
        CyrirenSDK.launchClub(app, auth)
        android.await { android.activities.any { it is SNSFlutterActivity } }
        println("screen: LoadingActivity, finished=${android.activities.first { it is LoadingActivity }.isFinishing}")
        // Takes the newest activity as the club screen, which holds while nothing else starts
        // after it.
        val club = android.activities.last() as SNSFlutterActivity
        println("screen: SNSFlutterActivity, route=${club.initialRoute}")
        println("assets in use: ${FlutterInjector.instance().flutterLoader().customAssetsPath}")
        android.await { HotfixAppSoUtil.isPatchComplete() }
        // Called with an empty Intent, so the printed arguments come only from the patch state and
        // not from any extras.
        println("libapp.so patch ready; the next engine starts with ${HotfixAppSoMgr.prepareFlutterEngine(app, Intent()).toArray().toList()}")

        println("== game: queries")
        println("getInstalledWidgetType=${CyrirenSDK.getInstalledWidgetType(app)} isClubRunning=${CyrirenSDK.isClubRunning(app)} isInClub=${CyrirenSDK.isInClub(app)}")

        println("== Dart: the club screen's native API")
        // Everything sent on this messenger reaches the club engine's Android handlers as a call
        // from Dart would.
        val dart = club.flutterEngine.dartExecutor.dartSide
        // Channel prefix shared by the native API calls below; the method name is passed to `call`
        // separately.
        val api = "dev.flutter.pigeon.NativeApi"
        println("isTablet -> ${call(dart, api, "isTablet")}")
        for (action in listOf("sns.action.CHECK_CAN_DRAW_OVERLAYS", "sns.action.NEED_REQ_SHORTCUT_PERM", "sns.action.CHECK_IS_MIUI")) {
            println("handleRequest $action -> ${call(dart, api, "handleRequest", mapOf("action" to action))}")
        }
        // Asks about the app's own package name, which is always installed.
        println("handleRequest pkg_installed -> ${call(dart, api, "handleRequest", mapOf("action" to "pkg_installed", "pkg" to app.packageName))}")
        call(dart, api, "sendBroadcast", mapOf("action" to "sns.action.NEED_KEEP_SCREEN_ON", "is_need_screen_on" to true))
        // The window flags are printed in hex, so the bit set for keep-screen-on shows as one hex
        // digit.
        println("sendBroadcast NEED_KEEP_SCREEN_ON -> window flags ${Integer.toHexString(club.window.attributes.flags)}")
        // Orientation 2 with `is_lock` true; the next line reads what the activity then requested.
        call(dart, api, "sendBroadcast", mapOf("action" to "sns.action.set_orientation", "orientation" to 2, "is_lock" to true))
        println("sendBroadcast set_orientation 2 -> requestedOrientation ${club.requestedOrientation}")
        call(dart, api, "sendBroadcast", mapOf("action" to "sns.action.REQUEST_OVERLAY_PERM"))
        // Settles before reading `android.outside`, so the intent started by the handler has been
        // recorded; `last` throws if none left the app.
        android.settle()
        println("sendBroadcast REQUEST_OVERLAY_PERM -> opened ${android.outside.last().action}")

        println("== Dart: the audio API")
        // Granted before `startRecord`, because Robolectric reports permissions as denied until
        // they are granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val audio = "dev.flutter.pigeon.AudioApi"
        println("startRecord -> ${call(dart, audio, "startRecord", mapOf("path" to "u1"))}")
        // The reply is a map whose `path` names the recorded file; the same map is passed back as
        // the arguments of `playAudio`.
        val recorded = call(dart, audio, "stopRecord") as Map<*, *>
        println("stopRecord -> $recorded")
        // ShadowMediaPlayer only prepares data sources it has media info for; this one gets 1500
        // ms of duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded["path"] as String), ShadowMediaPlayer.MediaInfo(1500, 0))
        println("playAudio -> ${call(dart, audio, "playAudio", recorded)}")

        println("== Dart: the plugins")
        call(dart, "flutter_flog", "init", mapOf("level" to 2, "debug" to false, "filePath" to "${app.filesDir}/xlog"))
        call(dart, "flutter_flog", "write", mapOf("level" to 2, "tag" to "dart", "text" to "hello from Dart"))
        // Flush runs before the path is read, so the line written just before is in the file when
        // `readLines` runs.
        call(dart, "flutter_flog", "flush")
        val logPath = call(dart, "flutter_flog", "getLogFilePath") as String
        // `last` throws if the file is empty, so this line also checks that the write reached
        // disk.
        println("flutter_flog getLogFilePath -> $logPath, which holds: ${java.io.File(logPath).readLines().last()}")
        // Each method is called with no arguments, and each reply is printed as it comes back.
        for (method in listOf("getPlatformVersion", "isJailBroken", "isRealDevice", "isVpnActive", "getBuildId", "isAppForeground", "syncEngineMonitor")) {
            println("flutter_qapm $method -> ${call(dart, "flutter_qapm", method)}")
        }
        println("deviceinfo getDeviceBaseInfo -> ${call(dart, "deviceinfo", "getDeviceBaseInfo")} (this machine has no /system/bin/cat, and Robolectric gives no process memory info)")
        // Sends a nested payload map; the print then reads the name of the newest TDataMaster
        // event, which should be the one this call created.
        println("tdm_plugin reportEvent -> ${call(dart, "com.alletia.cyriren/tdm_plugin", "reportEvent", mapOf("eventId" to "club_click", "payload" to mapOf("k" to "v")))}," +
            " TDataMaster got ${TDataMaster.getInstance().events.last().name}")
        call(dart, "foreground_service", "startService")
        // The service is created from posted work, so the looper is settled before the services
        // map is read.
        android.settle()
        // `getValue` throws if ForegroundService was never created, so the notification line only
        // prints after a real start.
        val foreground = shadowOf(android.services.getValue(ForegroundService::class.java).get())
        // `android.title` is the key Notification uses for its title extra.
        println("foreground_service startService -> notification ${foreground.lastForegroundNotificationId}: ${foreground.lastForegroundNotification.extras.getString("android.title")}")
        call(dart, "foreground_service", "stopService")

        println("== Dart: the floating player")
        // Overlay permission is turned on here, after the earlier REQUEST_OVERLAY_PERM call ran
        // without it, so SHOW_PIP can add its window.
        ShadowSettings.setCanDrawOverlays(true)
        call(dart, api, "sendBroadcast", mapOf("action" to "sns.action.SHOW_PIP", "videoData" to "vid42", "id" to "feed1", "mediaSource" to 1, "is_mute" to true))
        // The overlay is taken as the newest view the window manager shadow holds, which is the
        // one SHOW_PIP just added.
        val pip = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.last()
        val player = shadowOf(pip.findViewById<android.webkit.WebView>(IdRes.webView))
        // Checks only that the HTML loaded into the WebView mentions the video id passed as
        // `videoData`.
        println("SHOW_PIP YouTube -> overlay window with the page for vid42: ${player.lastLoadDataWithBaseURL.data.contains("vid42")}")
        // Clicks the mute button; the handler reacts by running script in the WebView, which the
        // next line reads back.
        pip.findViewById<android.view.View>(IdRes.mute).performClick()
        println("mute button -> ${player.lastEvaluatedJavascript}")
        call(dart, api, "sendBroadcast", mapOf("action" to "sns.action.DISMISS_PIP"))
        // After dismissal the view must be both detached from its parent and no longer attached to
        // a window.
        println("DISMISS_PIP -> overlay gone: ${pip.parent == null && !pip.isAttachedToWindow}")

        println("== game: CyrirenSDK.event")
        // A second account (o2/u2) without area or scene; the next line prints the cached value
        // only up to `&ticket`.
        android.event("""{"action":"auth_info_change","authInfo":"/club?openId=o2&uid=u2&ticket=t2&lang=en"}""")
        println("auth_info_change -> cached sns_info ${com.alletia.flutter.support.SnsAuthHelper.getCachedSnsInfo()?.substringBefore("&ticket")}")
        // The `event` field is itself a JSON string, hence the escaped quotes; its uri carries the
        // widget origin and type 2 that the report on the next line is read for.
        android.event("""{"action":"game_activity_lifecycle","event":"{\"name\":\"onCreate\",\"uri\":\"codev://cyriren?from=app_widget&type=2&scene=lobby\"}"}""")
        // `last` with a name filter throws if the lifecycle event did not produce a
        // new_launch_from_widget report.
        println("game_activity_lifecycle -> reported ${TDataMaster.getInstance().events.last { it.params["name"] == "new_launch_from_widget" }.params}")
        android.event("""{"action":"toggle_danmu","authInfo":"$auth","status":true}""")
        android.event("""{"action":"toggle_live_entry","authInfo":"$auth","status":true}""")
        // Neither toggle has an effect this test can read, so only the fact that they were sent is
        // printed.
        println("toggle_danmu, toggle_live_entry -> sent to the club service (nothing in it shows them)")

        println("== game: requestInstallWidget / requestInstallFriendWidget")
        // Widget type 2 for the `lobby` scene; each pin request is settled before the next so both
        // reports are recorded before the count.
        CyrirenSDK.requestInstallWidget(app, 2, auth, "lobby")
        android.settle()
        CyrirenSDK.requestInstallFriendWidget(app, auth, "lobby")
        android.settle()
        println("pin requests reported: ${TDataMaster.getInstance().events.count { it.name == "game_install_widget" }}")

        println("== the system opens links: DeeplinkActivity, ShortcutActivity")
        // The intent names DeeplinkActivity explicitly, so the system's link resolution is not
        // involved; that activity then opens the club screen whose route is printed.
        android.open(Intent(Intent.ACTION_VIEW, Uri.parse("codev://cyriren/news?id=7")).setClass(app, DeeplinkActivity::class.java))
        println("codev://cyriren/news?id=7 -> ${(android.activities.last() as SNSFlutterActivity).initialRoute}")

        // A plain explicit intent with no data, as a home-screen shortcut would send.
        android.open(Intent(app, ShortcutActivity::class.java))
        println("home-screen shortcut -> ${(android.activities.last() as SNSFlutterActivity).initialRoute}")

        println("== the launcher: home-screen widgets, with the backend's data")
        // Unix seconds; friend Cy's last login is 7300 s back (2 h 1 min 40 s) and the round ends
        // 3×86400 + 5×3600 + 60 = 277260 s ahead.
        val now = System.currentTimeMillis() / 1000
        // The avatar reply is the app's own drawable bytes, so the widgets get an image that
        // decodes.
        backend.reply("avatar.png", okhttp3.mockwebserver.MockResponse().setBody(okio.Buffer().write(app.resources.openRawResource(com.alletia.cyriren.R.drawable.ic_club).readBytes())))
        val avatar = "\"avatar\":\"${backend.url()}/avatar.png\""
        // Three friends with different `onlineValue`s; only Cy has a `lastLoginTime`, 7300 s back,
        // and the same JSON is later fed to the list service.
        val friends = """[{"uid":1,"nickname":"Ann","onlineValue":"1",$avatar},{"uid":2,"nickname":"Bo","onlineValue":"3",$avatar},{"uid":3,"nickname":"Cy","onlineValue":"2","lastLoginTime":${now - 7300},$avatar}]"""
        // Reports two online friends, the count both friend widgets are expected to show in
        // `shown`.
        backend.reply("widget/info", """{"md5":"f1","friends":{"onlineFriends":2,"list":$friends}}""")
        backend.reply("widget/pkinfo", """{"md5":"p1","pkInfo":{"pkRound":{"round":2,"pkType":"1","pkStatus":"3","endTime":${now + 3 * 86400 + 5 * 3600 + 60}},""" +
            """"pkPopularity":[{"player":{"openid":"a","nickname":"Ann"},"popularity":30},{"player":{"openid":"b","nickname":"Bo"},"popularity":10}]}}""")
        // Four shop items, priced 6 to 328; the shop widget is expected to show "328", unlike the
        // early widget's "680".
        backend.reply("widget/shop", """{"md5":"s1","shop":{"items":[{"quality":1,"payInfo":{"price":"6"}},{"quality":2,"payInfo":{"price":"30"}},""" +
            """{"status":1,"quality":3,"payInfo":{"price":"98"}},{"quality":4,"payInfo":{"price":"328"}}],"timeDesc":"4 h"},"chest":{"timeDesc":"1 h"}}""")
        // Battle record with a season remainder of "20 d", the text expected from the battle
        // widget.
        backend.reply("widget/cbrinfo", """{"records":{"list":[{"matchMode":"Ranked","matchResult":"#2","kda":"4.0","performance":"S","changeRating":9,""" +
            """"segmentName":"Silver","curRating":"1500"}]},"dailyPerformance":{"totalKill":"5","kda":"4.0","point":"+9","titleText":"Today"},""" +
            """"rankInfo":{"segmentName":"Silver","curRating":1500,"nextSegRating":1600,"seasonRemain":"20 d"},"curStat":"0"}""")
        // Expected text per widget class; `mapOf` keeps insertion order, so the widgets are added
        // in this order.
        val shown = mapOf(CyrirenAppLargeWidget::class.java to "Friends online: 2", CyrirenAppSmallWidget::class.java to "Friends online: 2",
            CyrirenPopularVSWidget::class.java to "Round 2", CyrirenCommercialWidget::class.java to "328", CyrirenBattleWidget::class.java to "20 d")
        for ((cls, text) in shown) {
            val id = android.addWidget(cls)
            // Polls until the widget's texts include the expected value, which only appears once
            // the backend reply above has been applied.
            android.await { text in android.widgetTexts(id) }
            println("${cls.simpleName} #$id shows ${android.widgetTexts(id)}")
        }
        // The factory is built by hand with the friend JSON as its extra, and `onCreate` then
        // `onDataSetChanged` run before `count` is read, in the order a launcher calls them.
        val rows = Robolectric.buildService(LargeListWidgetService::class.java).create().get()
            .onGetViewFactory(Intent().putExtra("friend_list_data", friends)).apply { onCreate(); onDataSetChanged() }
        // the launcher asks for the rows off the main thread, where the row images load
        val built = java.util.concurrent.Executors.newSingleThreadExecutor().submit<List<android.widget.RemoteViews>> { (0 until rows.count).map(rows::getViewAt) }
        // Waits for the worker to finish before `get`, so `get` returns at once.
        android.await { built.isDone }
        // Each RemoteViews is inflated into a throwaway FrameLayout so its text views can be read.
        println("its friend list rows: ${built.get().map { texts(it.apply(app, FrameLayout(app))) }}")

        println("== the QUIC demo screens")
        // The sample's image reply also uses the app drawable's bytes, so the result screen can
        // decode a bitmap.
        backend.reply("sample/image.png", okhttp3.mockwebserver.MockResponse().setBody(okio.Buffer().write(app.resources.openRawResource(com.alletia.cyriren.R.drawable.ic_club).readBytes())))
        android.open(Intent(app, TnetSampleActivity::class.java))
        android.activities.last().findViewById<EditText>(galvalio.demo.res.R.id.urlText).setText("${backend.url()}/sample/image.png")
        // The post field gets the backend's host name, taken from its URL with OkHttp's HttpUrl.
        android.activities.last().findViewById<EditText>(galvalio.demo.res.R.id.postText).setText(okhttp3.HttpUrl.get(backend.url()).host())
        android.activities.last().findViewById<Button>(galvalio.demo.res.R.id.load_button).performClick()
        // After the click the result screen is started from posted work; settling first makes it
        // the newest activity read on the next line.
        android.settle()
        val result = android.activities.last()
        // Waits until the timing text starting with `total_ms` is shown, which marks the request
        // as done.
        android.await { texts(result.window.decorView).any { it.startsWith("total_ms") } }
        // The image view's drawable is cast to BitmapDrawable; this throws if the screen set any
        // other kind of drawable.
        val image = (result.findViewById<android.widget.ImageView>(galvalio.demo.res.R.id.quic_image).drawable as android.graphics.drawable.BitmapDrawable).bitmap
        println("ResultActivity -> ${texts(result.window.decorView)}, image ${image.width}x${image.height}")

        println("== game: CyrirenSDK.gameStart(true), gameLogout")
        CyrirenSDK.gameStart(app, true)
        android.settle()
        // Robolectric records process kills instead of performing them, so `wasKilled` reports
        // whether `gameStart(true)` asked for this process to end.
        println("gameStart -> the club's process killed: ${ShadowProcess.wasKilled(Process.myPid())}")
        CyrirenSDK.gameLogout(app)
        android.settle()
        // Prints the cached account info and the in-club state after logout, so the two can be
        // compared with the values before it.
        println("gameLogout -> cached sns_info '${com.alletia.flutter.support.SnsAuthHelper.getCachedSnsInfo()}', isInClub=${CyrirenSDK.isInClub(app)}")
    }

    /** The SDK groundwork: what the game calls in tga, box, quantum, melvatia and evrivel. */
    @Test
    fun sdkGroundwork() {
        // This test starts the backend itself, since it does not go through `startApp`.
        backend.start()
        val logDir = java.io.File(app.filesDir, "livesdklog")
        println("== game: TLog with its file, out of debug mode")
        // File output is turned on before debug mode is turned off, and both settings come before
        // the two log calls.
        com.tencent.tga.tlog.TLog.enableFileAppender(true, logDir.path)
        com.tencent.tga.tlog.TLog.enableDebug(false)
        com.tencent.tga.tlog.TLog.d("game", "a debug line")
        com.tencent.tga.tlog.TLog.w("game", "a warning")
        // Reads the whole log file, showing which of the debug and warning lines reached it with
        // debug mode off.
        println("tga_plugin.txt holds ${java.io.File(logDir, "tga_plugin.txt").readLines()}")
        // All inputs are fixed strings, so the printed token is the same on every run.
        println("getToken(id, time, rand, secret) -> ${com.tencent.tga.md5.TGASHA256EncryptUtil.getToken("id", "1700000000", "rand", "secret")}")

        println("== game: box tracking and HttpTask")
        // Only `getEnv` returns a value; match, room and tournament come back empty.
        val params = object : com.tencent.box.trackLite.IParamProvider {
            override fun getEnv() = "test"
            override fun getMatchName() = ""
            override fun getRoomID() = ""
            override fun getTournamentId() = ""
        }
        // The content provider must be set before `init(app)`, which is called on the result of
        // the same chain.
        com.tencent.box.trackLite.Track.getInstance().setContentProvider(
            com.tencent.box.trackLite.ContentProvider.Builder(params).setAttaId("atta1").setToken("tok").setOpenID("o1").build()).init(app)
        // The event's extra parameters come from the two string arguments.
        com.tencent.box.trackLite.Track.getInstance().event("box_tv_initial", com.tencent.box.trackLite.Track.getInstance().buildAdditionParamsMap("0", "120"))
        android.await { backend.requests().any { it.path == "/kv" } }
        // `readUtf8` drains the okio buffer it reads from, which is why later reads in this file
        // go through `clone()` instead.
        println("Track.event -> POST /kv ${backend.requests().last { it.path == "/kv" }.body.readUtf8().take(120)}...")
        backend.reply("hello", """{"msg":"hi"}""")
        val task = com.tencent.box.trackLite.http.HttpTask("${backend.url()}/hello", "q=1", null, null)
        println("HttpTask.doRequestSync -> ${task.doRequestSync("${backend.url()}/hello", "q=1").response}")
        // Releases the tracker so nothing of it carries on after this part of the test.
        com.tencent.box.trackLite.Track.getInstance().destroy()

        println("== game: sharing, screenshots and unzip (quantum); the game's library hears the results")
        // The native library is loaded before the quantum calls, whose results are read back from
        // log entries tagged UE4.
        System.loadLibrary("UE4")
        // A lambda, so each call reads the log as it is at that moment.
        val game = { org.robolectric.shadows.ShadowLog.getLogsForTag("UE4").map { it.msg } }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The image file only has to exist; its three bytes are not a real PNG.
        val image = java.io.File(app.filesDir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val share = com.tencent.quantum.SocialAbility.SHARE_IMAGE
        com.tencent.quantum.XhsAbility(activity, false).share(image.path, share, "title", "text", "club#game", "", "")
        com.tencent.quantum.WeiboAbility(activity, false).share(image.path, share, "title", "text", "club", "", "")
        // Makes that package appear installed, so the share below finds its target and starts an
        // activity that the next line inspects.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.smile.gifmaker" })
        val kwai = com.tencent.quantum.KuaishouAbility(activity, false)
        kwai.share(image.path, share, "title", "extra", "tag", "", "")
        // `nextStartedActivity` removes the intent it returns, so it can be read only once.
        println("Kuaishou got ${shadowOf(activity).nextStartedActivity.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)}")
        kwai.resumeCheck()
        // Granted before the screenshot receiver is registered, so its reads of media rows pass
        // the permission check.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // The provider is registered under the MediaStore authority, so queries on media URIs go
        // to these rows.
        val media = Robolectric.setupContentProvider(com.tencent.quantum.MediaImages::class.java, MediaStore.AUTHORITY)
        com.tencent.quantum.screenshot.Screenshot(activity, null).registerScreenshotTakenReceiver("screenshot", "image/png")
        // Row "1" holds a MIME type, a path in a screenshots folder and a display name.
        media.rows["1"] = arrayOf("image/png", "/sdcard/Pictures/Screenshots/s1.png", "s1.png")
        // The change notice names row 1, the row just added, so the observer's query finds it.
        app.contentResolver.notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), null)
        android.await { game().any { it.startsWith("onScreenshotTaken") } }
        println("the game heard: ${game()}")
        val unzip = com.tencent.quantum.share.UnzipRunable(java.io.File(app.filesDir, "p.zip").apply { writeBytes(zipOf("a.txt" to "hello")) }.path, "${app.filesDir}/p")
        // Runs on the calling thread with `run()` rather than a new thread, so its result fields
        // can be read right after.
        unzip.run()
        // The zip holds one five-byte entry, "hello", so five bytes is the expected count.
        println("UnzipRunable -> ${unzip.eventType}, ${unzip.progress} bytes")
        println("OpenHostInfoServiceImpl.getAppId -> '${com.tencent.quantum.OpenHostInfoServiceImpl().appId}'")

        println("== game: the MNA probe (melvatia)")
        val server = java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())
        // The report reply is set up before the SDK starts, so the first report already gets an
        // answer.
        backend.reply("mna/report", "{}")
        com.melvatia.sdk.SdkState.start(app)
        com.melvatia.sdk.SdkState.setDelaysObserver { tag, detail -> println("observer: $tag -> $detail") }
        com.melvatia.sdk.IpGroupDelayReporter.reportIpGroupDelays("lobby", "127.0.0.1:${server.localPort}", 10, 3, 500, 17, 0, 1)
        android.await { backend.requests().any { it.path == "/mna/report" } }
        // Cuts the form-encoded `speed_detail` field out of the body and URL-decodes it.
        println("report -> speed_detail ${java.net.URLDecoder.decode(backend.requests().last { it.path == "/mna/report" }.body.readUtf8().substringAfter("speed_detail=").substringBefore("&"), "UTF-8")}")
        server.close()

        println("== game: the consent dialog (evrivel)")
        val splash = Robolectric.buildActivity(com.evrivel.ue4.SplashActivity::class.java).setup().get()
        // Shows the dialog with the platform's default dialog theme; `getLatestDialog` then
        // returns it.
        com.evrivel.ue4.AuthorityDialog(splash, AndroidR.style.Theme_DeviceDefault_Dialog, false).ToggleAuthorityDialog(true)
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        // Each text is cut to 20 characters to keep the line short.
        println("dialog shows: ${texts(dialog.window!!.decorView).map { it.take(20) }}")
        // The button is found by resource name; `getIdentifier` returns 0 if no such id exists,
        // and `findViewById` would then return null.
        dialog.findViewById<View>(app.resources.getIdentifier("confirmBtn", "id", app.packageName)).performClick()
        println("agree -> SplashActivity finishing: ${splash.isFinishing}")
    }

    /**
     * The icreate render SDK, as the highlight creator drives it: the Light registration (which stops
     * at the licence), the template's downloads, its render, an edit and the export.
     */
    @Test
    fun icreateRender() {
        backend.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Initialised first, since the template, export and cover directories used below come from
        // ICreateKit.
        ICreateKit.init(app)
        // Four library names, each zipped with the same small placeholder content.
        val libs = listOf("libc++_shared.so", "libv8jni.so", "libace_zplan.so", "liblight-sdk.so").map { it to "elf" }
        // The reply path is built from the same `getLightResName` call the registration uses, so
        // both name the same file.
        backend.reply("k6/42610/${ProcessBitCheck.getLightResName(app)}", okhttp3.mockwebserver.MockResponse().setBody(okio.Buffer().write(zipOf(*libs.toTypedArray()))))
        val config = LightRegConfig.Builder(activity).setLicence(Licence("license.codev.lic", "app", "highlight")).build()
        var registered: Boolean? = null
        ICreateRegister.register(activity, config, { println("register -> onFailed $it") }) { registered = it }
        android.await { registered != null }
        // `list()` returns null when the directory is missing, and `!!` then throws; the names are
        // sorted so the output is stable.
        println("ICreateRegister.register -> ${File(ICreateRegister.getLightAssetsDir(app)).list()!!.sorted()} unzipped, onFinish($registered): no licence file ships")

        // the platform's part: the media's length, read from the files
        fun media(path: String, ms: Int) = path.also {
            // ShadowMediaMetadataRetriever returns the duration only for a data source registered
            // with it, so each path is registered before anything reads it.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(it), MediaMetadataRetriever.METADATA_KEY_DURATION, "$ms")
        }
        // The game clip is a text file that the retriever reports as 10,000 ms long.
        val video = media(File(app.cacheDir, "game.mp4").apply { writeText("the game's clip") }.path, 10_000)
        // The duration is registered for the bgm path before the download, so the downloaded file
        // reads as 4,000 ms.
        media("${ICreateKit.templateResDir}/bgm", 4_000)
        listOf("bgm", "stk").forEach { backend.reply("res/$it", okhttp3.mockwebserver.MockResponse().setBody("$it data")) }
        var downloaded: Int? = null
        val downloads = listOf("bgm", "stk", "pag").map { DownloadEntity("${backend.url()}/res/$it", it, ICreateKit.templateResDir) }
        DownloadManager.downloadRes(downloads.toMutableList(), -1, object : IMultiDownloadListener {
            override fun onProgress(progress: Float) {}
            override fun onFailure(downloadInfo: DownloadEntity, msg: String?, cause: Throwable?) = println("download ${downloadInfo.fileName} failed: ${cause?.message}")
            override fun onFinish(successCount: Int) { downloaded = successCount }
            override fun onCancel() {}
        })
        android.await { downloaded != null }
        println("DownloadManager.downloadRes -> $downloaded of 3 in ${ICreateKit.templateResDir}")

        // A 720×1280 template: a 10,000 ms clip with full-length bgm, a 3,000 ms sticker and a 2×
        // speed section running from 2,000 ms to 4,000 ms.
        val template = RenderData(id = "t1", renderWidth = 720, renderHeight = 1280,
            clips = listOf(ClipsData(id = "c1", type = 1, srcId = video, duration = 10_000)),
            effects = listOf(EffectData(id = "bgm", type = "bgm", duration = 10_000, ext = EffectExt(audioId = "a1")),
                EffectData(id = "stk", type = "sticker", duration = 3_000, ext = EffectExt(stickerId = "s1")),
                EffectData(id = PlayType.SPEED, type = "play", start = 2_000, duration = 2_000, speed = 2f)))
        val render = TemplateRender()
        // The player is cast to TavCutPlayer so its entities and duration can be read; the cast
        // throws if `createPlayer` returns another type.
        val player = TavCut.createPlayer(null) as TavCutPlayer
        // The player is bound before `render`, so the render has a player to fill.
        render.bindPlayer(player)
        render.render(template)
        println("TemplateRender.render -> the player has ${player.entities.map { it.name }}, ${player.durationUs} us")
        // The added sticker reuses id "stk" but has its own start, length and sticker id; the next
        // line shows the entity list that results.
        render.getEditor().addEffect(EffectData(id = "stk", type = "sticker", start = 5_000, duration = 1_000, ext = EffectExt(stickerId = "s2")))
        println("TemplateEditor.addEffect(sticker) -> the player has ${player.entities.map { it.name }}")

        // `!!` makes the test fail here if no exporter is returned.
        val exporter = render.createExporter()!!
        var exported: String? = null
        exporter.setExportListener(object : IExporter.ExportListener {
            override fun onExportStart() {}
            override fun onExporting(progress: Float, modifiedTime: Long, encodeTime: Long, presentationTimeUs: Long) {}
            // Reads the exported file back so the print shows its content next to its path.
            override fun onExportCompleted(outputPath: String?) { exported = "$outputPath: ${File(outputPath!!).readText()}" }
            override fun onExportCancel() {}
            override fun onExportError(errorCode: Int, errorMsg: String?) { exported = "error $errorCode $errorMsg" }
        })
        // The output size matches the template's 720×1280.
        exporter.export(ExportOutput(720, 1280), File(ICreateKit.exportDir, "t1.mp4").path)
        android.await { exported != null }
        println("the exporter -> $exported")
        var cover: String? = null
        // Asks for a cover at time 0; the callback gives a bitmap whose width and height are
        // printed.
        render.exportCover(File(ICreateKit.coverDir, "cover.jpg").path, 0L, true, 50) { cover = "${it.width}x${it.height}" }
        android.await { cover != null }
        println("exportCover -> a $cover frame in ${ICreateKit.coverDir}")
    }

    /** The filament avatar SDK: the game registers its proxies (FilamentHost), then calls the SDK. */
    @Test
    fun filament() = runBlocking {
        FilamentHost.start(backend)
        FilamentHost.serveAvatar()
        val helper = ZPlanAvatarResourceHelper
        val template = FilamentHost.template
        // One trace context is passed to every fetch below.
        val span = ZPlanSpanFactory.startSpan("example", null).context
        // Keeps only the file name, or null for a null path, so the printed paths stay short.
        fun name(path: String?) = path?.substringAfterLast('/')
        println("== game: the filament avatar SDK, its downloads through the backend stand-in")
        val boot = helper.fetchBootResource(span, template)
        // `.verify` files are left out of the shader listing; the second fetch shows whether the
        // cache was used on a repeat call.
        println("fetchBootResource -> ${name(boot.indirectLightPath)}, ${name(boot.kawaiiPath)}, ${name(boot.lutTexturePath)}, shaders ${File(boot.shaderDir!!).list()!!.filter { !it.endsWith(".verify") }}; " +
            "again: from the cache ${helper.fetchBootResource(span, template).useCache}")
        val avatar = JSONObject(FilamentHost.AVATAR)
        // Uses the same avatar JSON and template as the boot fetch; the print reads slot, face,
        // body and UGC fields from the result.
        val model = helper.fetchReloadAvatarResource(span, avatar, template)
        println("fetchReloadAvatarResource -> slots ${model.slotAssetMap.mapValues { name(it.value.url) }}, pinch face ${model.pinchFaceData}, " +
            "eyelash ${name(model.eyelashGltfFAsset.gltfFilePath)}, pants ${model.pantsLength}, shoes ${model.shoeHeight}, body ${name(model.bodyTypePath)}, " +
            "ugc ${model.ugcResData.mapValues { name(it.value.jsonPath) }}")
        val full = helper.fetchAvatarResource(span, avatar, template)
        println("fetchAvatarResource -> ${name(full.indirectLightPath)} with ${full.slotAssetMap.size} slots, ${full.gender}")
        // Both animation zips for action 7 are served before `fetchAction` asks for them.
        FilamentHost.serve("${FilamentHost.CDN}/anim/face/7.zip", "wave_face.gltf" to "{}")
        FilamentHost.serve("${FilamentHost.CDN}/anim/body/7.zip", "wave_body.gltf" to "{}")
        val action = helper.fetchAction(span, EnumUserGender.GENDER_FEMALE, 7, template)
        println("fetchAction 7 -> ${name(action.faceAnimationGltfPath)}, ${name(action.bodyAnimationGltfPath)}")
        FilamentHost.serve("${FilamentHost.CDN}/aigc/model.zip", "model.gltf" to "{}")
        println("fetchAIGCResourceToFolder -> ${name(helper.fetchAIGCResourceToFolder(span, "${FilamentHost.CDN}/aigc/model.zip", 1, 2, template).path)}")
        val info = helper.buildAvatarInfo(model, avatar, true, false, false, span)!!
        println("buildAvatarInfo -> ${info.keys().asSequence().toList()}; buildAvatarBaseItemsInfo -> ${helper.buildAvatarBaseItemsInfo(boot, model).keys().asSequence().toList()}")
        val scan = helper.combineAvatarInfoWithFaceStr(avatar, JSONObject("""{"ControlPoint":{"FacePoint":[1,2]},"Makeup":[{"slot_id":207,"item_id":6009}]}"""))
        // Lists the slot ids left in `avatar_info` after the face data was merged, followed by the
        // merged face part.
        println("combineAvatarInfoWithFaceStr -> avatar slots ${scan.getJSONObject("avatar_info").getJSONArray("slot_arr").let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("slot_id") } }}, face ${scan.getJSONObject("face_info")}")
        FilamentHost.serve(template.backgroundPlane, "plane.gltf" to "{}")
        // The sky texture zip is served before `getBackdrop`, which is given an environment path
        // and flags as JSON.
        FilamentHost.serve("${FilamentHost.CDN}/bg/tex/Env/Sky/Sky.zip", "Sky.png" to "PNG")
        println("getBackdrop -> ${helper.getBackdrop("""{"path":"/Game/Env/Sky","isDark":0,"hideGroups":false}""", template)?.let { name(it.gltfPath) + ", " + name(it.imagePath) }}")
        helper.clearCache()
        // Fetches the boot resources again after `clearCache`, so `useCache` shows the effect of
        // clearing.
        println("clearCache -> boot again from the cache: ${helper.fetchBootResource(span, template).useCache}")
        val channelZip = File(FilamentHost.cacheDir, "channel.zip").apply { writeBytes(zipOf("kawaii.json" to "{}")) }
        // Hands over a local zip as if it came from the channel, with its URL and an ETag; the
        // next line looks up where that URL was unzipped.
        helper.handleETagInfoFromChannel(ETagInfo("${FilamentHost.CDN}/boot/kawaii2.zip", "e1", channelZip.path))
        println("handleETagInfoFromChannel -> unzipped to ${helper.unzipDirPathWithUrl("${FilamentHost.CDN}/boot/kawaii2.zip", template)?.let { File(it).list()?.toList() }}")

        println("== game: the render hosts, on the viewer stand-in")
        val jsApp = FilamentJSApp("${FilamentHost.CDN}/bundle.zip", FilamentHost.cacheDir.path, 30)
        val events = mutableListOf<String>()
        // Only render-failure events are collected, so `events` fills only when the start fails.
        jsApp.addEventListener(FilamentConstant.FILAMENT_NATIVE_EVENT_RENDER_FAIL, object : IJsEventListener {
            override fun onEvent(type: String, data: String?) { events += "$type $data" }
        })
        jsApp.startWithEntry(FilamentConstant.ENTRY.MINI_HOME)
        awaitMain { events.isNotEmpty() }
        println("FilamentJSApp.startWithEntry(${FilamentConstant.ENTRY.MINI_HOME}) with no such script -> $events")
        val dir = File(FilamentHost.cacheDir, "native").apply { mkdirs() }
        FilamentHost.serve("${FilamentHost.CDN}/native/scene.zip", "scene.json" to "{}")
        // Downloads the served scene zip into its own directory; the result is read from the log
        // line, since no callback is passed here.
        ZPlanFilamentDownloader.download("${FilamentHost.CDN}/native/scene.zip", dir.path, "{}", 42)
        awaitMain { FilamentHost.logs.any { "onDownloadResponse" in it } }
        println("ZPlanFilamentDownloader.download -> ${FilamentHost.logs.first { "onDownloadResponse" in it }}")
        val render = FilamentNativeRender("/filamat", 30)
        val view = render.getView(app) as TextureView
        // Robolectric gives no real surface, so the listener is called directly with a new
        // SurfaceTexture at 320×480, as the system would do when a surface appears.
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(1), 320, 480)
        render.loadAnimation(action.bodyAnimationGltfPath, 7, true)
        render.setAnimationListener(object : IAnimationListener {
            override fun playAnimation(millis: Long) = Triple(7, 0.0, true)
        })
        // Passes only the first 40 characters of the avatar info string.
        render.updateAvatar(hashMapOf("avatarInfo" to info.toString().take(40)))
        var reloaded: Set<String>? = null
        render.reloadAvatar(object : ReloadAvatarListener {
            override fun success(timeInfo: MutableMap<String, Step>?) { reloaded = timeInfo?.keys }
        })
        // Resumed after the reload listener is set, so a success reported during resume is not
        // missed.
        render.onResume()
        awaitMain { reloaded != null }
        // Prints the steps named in the success callback and how many calls the render made to its
        // viewer.
        println("FilamentNativeRender.reloadAvatar -> success, steps $reloaded; viewer asked ${render.filamentViewer!!.calls.size} calls")
        render.onDestroy()
        val controller = GYAIAvatarController(RenderSize(320, 480))
        val results = mutableListOf<Pair<Int, Int>>()
        // Set before `init`, so a result reported during set-up reaches the list.
        controller.loadAvatarListener = object : GYFZPlanController.LoadAvatarListener {
            override fun onSetAvatarResult(result: Int, requestId: Int) { results += result to requestId }
        }
        controller.init()
        // Request id 1; each result arrives as a (result, requestId) pair.
        controller.setAvatarWithResourceDirectory(FilamentHost.cacheDir.path, 1)
        awaitMain { results.isNotEmpty() }
        println("GYAIAvatarController.setAvatarWithResourceDirectory -> onSetAvatarResult(result, requestId) $results")
        controller.destroy()
        // Counts every log line the game's log delegate received during the test.
        println("FLog.init -> ${FilamentHost.logs.size} log lines reached the game's delegate")
    }

    /** The estv SDK (ves side), as an Android-native game calls it from its activity. */
    @Test
    fun estv() {
        backend.start()
        val game = VesGame() // a 64-bit arm phone; the game hears the SDK on AndroidCaller
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        println("== game: VESSDKFacade.available before init -> ${VESSDKFacade.available("p1")}")
        // Plugin version 2 and skin 7 are served before `init`, so `init` gets them.
        backend.giveVes(backend.serve("estv/plugin.zip", pluginZip(2), 2), backend.serve("estv/skin.zip", skinZip(7), 7))
        println("== game: VESSDKFacade.init(activity, params, 3 = Android native)")
        println("the game heard: ${game.init(screen.get())}")
        // Reads the newest request sent to the plugin's process service: its action and `partKey`
        // extra.
        println("the plugin's process service was asked: ${game.pluginRequest().let { "${it.action} ${it.getStringExtra("partKey")}" }}")
        println("available -> ${VESSDKFacade.available("p1")}")
        println("== game: VESSDKFacade.openCommunity")
        // The URL passed to `openCommunity` should come back as `KEY_OPEN_URL` on the intent
        // forwarded to the plugin.
        println("openCommunity -> ${VESSDKFacade.openCommunity(screen.get(), "https://club.example/c/1")}, the plugin was asked: " +
            game.pluginRequest().getParcelableExtra<Intent>("pluginIntent")!!.let { "start ${it.component!!.className} with ${it.getStringExtra("KEY_OPEN_URL")}" })
        println("== the plugin calls the host: sendToQQ")
        // Plays the plugin calling the host; the callback prints the result code and the share
        // intent started from the game's activity, with line breaks shown as pipes.
        PluginDataHolder.getInstance().hostCaller.callHostMethod("sendToQQ", """{"scene":2,"appid":"q1","title":"Watch","targetUrl":"https://club.example/live"}""") { code, msg ->
            println("sendToQQ -> $code $msg; handed on to ${shadowOf(screen.get()).nextStartedActivity.let { "${it.`package`}: ${it.getStringExtra(Intent.EXTRA_TEXT)!!.replace("\n", " | ")}" }}")
        }
        println("== the game goes to the background and back")
        // Pause and stop, then restart and resume; each transition is followed by a read of the
        // `method` extra the plugin was sent.
        screen.pause().stop()
        println("background -> the plugin was asked: ${game.pluginRequest().getStringExtra("method")}")
        screen.restart().resume()
        println("foreground -> the plugin was asked: ${game.pluginRequest().getStringExtra("method")}")
        println("== the server has a newer plugin; another user inits")
        // The server now offers plugin version 3 with the same skin; the re-init for user o2
        // prints the version in use afterwards.
        backend.giveVes(backend.serve("estv/plugin3.zip", pluginZip(3), 3), backend.serve("estv/skin.zip", skinZip(7), 7))
        println("the game heard: ${game.init(screen.get(), initJson(openId = "o2"))}, plugin version ${PluginDataHolder.getInstance().commonInfo.pluginVersion}")
        game.stop()
    }

    /** The grobot SDK, as a game calls its facade GRobot; the page's script played as the engine's caller. */
    @Test
    fun grobot() {
        backend.start()
        // Same application as the `app` property; this local shadows it.
        val app = RuntimeEnvironment.getApplication()
        val page = zipOf("module_config.json" to """{"moduleId":"assistant"}""", "vendor.android.js" to "// core", "index.android.js" to "// page")
        backend.reply("pkg/page.zip", okhttp3.mockwebserver.MockResponse().setBody(okio.Buffer().write(page)))
        backend.reply("font/star.ttf", "font")
        // `realLink` carries the zip's md5 and `forced=0` as query parameters, so the page package
        // can be matched against its hash.
        backend.reply("native/pack/nburl", org.json.JSONObject(mapOf("errCode" to 0, "data" to mapOf("appKey" to "xiaoyue", "gameId" to "g1",
            "system" to "Android", "realLink" to "${backend.url()}/pkg/page.zip?md5=${md5(page)}&forced=0"))).toString())
        backend.reply("native/sdk/log/report", "{}")
        backend.reply("chat/stream", okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "text/event-stream").setBody("data: Hel\n\ndata: lo\n\n"))
        // the game's remote config, which its native side answers (GRobot.getStringFromRemote)
        System.setProperty("grobot.remote.XYPackageConfig", """[{"gameId":"g1","pageId":"p1","package":"${backend.url()}/pkg/page.zip",""" +
            """"md5":"${md5(page)}","fontName":"Star","fontUrl":"${backend.url()}/font/star.ttf"}]""")
        val nativeLog = { org.robolectric.shadows.ShadowLog.getLogsForTag("GRobotNative").map { it.msg } }

        println("== game: GRobot.setActivity, setSdkInitExParams, init")
        // Set before `init`, so the native library lookup uses an arm64 directory under the app's
        // data dir.
        app.applicationInfo.nativeLibraryDir = "${app.dataDir}/lib/arm64"
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The activity and extra parameters are given before `init`.
        GRobot.setActivity(game)
        GRobot.setSdkInitExParams(GRobot.SdkInitExParams("g1", "o1", false))
        GRobot.init("https://log.example/config")
        println("the implementation is loaded; its native log: ${nativeLog().first { it.startsWith("InitLog") }}")
        println("getSoPath(grobot) -> ${GRobot.getSoPath("grobot")} (no patch)")

        println("== game: GRobot.preload")
        GRobot.preload()
        val prefs = app.getSharedPreferences("settings_grobot", 0)
        // Waits until both the module URL and the font were stored, the two results of the
        // preload.
        android.await { prefs.contains("default_url_module_g1_p1") && prefs.contains("grobot_extra_font_Star") }
        println("preloaded: ${java.io.File(app.filesDir, "grobot/preload/g1_p1").list()!!.toList()}, font Star -> ${prefs.getString("grobot_extra_font_Star", "")}")

        println("== game: GRobot.showNativeView(\"p1\")")
        GRobot.showNativeView("p1")
        // Walks from the newest CoreActivity to the root view of its first fragment's engine; each
        // safe call yields null until that part exists, but the cast to NBBaseContainer throws if
        // the view is of any other type.
        android.await { (android.activities.lastOrNull() as? CoreActivity)?.supportFragmentManager?.fragments?.firstOrNull()?.view?.let { (it as NBBaseContainer).mHippyEngine?.engineContext?.rootView } != null }
        val container = (android.activities.last() as CoreActivity).supportFragmentManager.fragments.first().view as NBBaseContainer
        // The print on the next line lists every globalCallback line in the native log, so this
        // waits for the one starting with 2001 first.
        android.await { nativeLog().any { it.startsWith("globalCallback 2001") } }
        println("CoreActivity shows the page; isShowing=${GRobot.isShowing()}; the game heard ${nativeLog().filter { it.startsWith("globalCallback") }}")
        android.await { backend.requests().any { it.path == "/native/sdk/log/report" } }
        // Reads a clone of the body, so the recorded buffer is left for any later read.
        println("load reported: ${backend.requests().first { it.path == "/native/sdk/log/report" }.body.clone().readUtf8()}")

        println("== the page's script: its views and the core module")
        val engine = container.mHippyEngine.engineContext
        // Node ids 1 and 2 under parent 0; the Text node asks for a 100 ms animation and a
        // content-complete event.
        val text = engine.renderManager.createNode(1, 0, "Text", mapOf("text" to "Hello", "xyAnimationDuration" to 100, "xyContentComplete" to true))
        val web = engine.renderManager.createNode(2, 0, "NBWebView", mapOf("pageUrl" to "page.example/help")) as android.view.ViewGroup
        // Advances the main looper by 150 ms, past the 100 ms animation, so its events are sent
        // before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150))
        val events = engine.moduleManager.getJavaScriptModule(EventDispatcher::class.java).received
        println("Text -> ${text.javaClass.simpleName}, then ${events.map { it.key }}; NBWebView -> ${shadowOf(web.getChildAt(0) as android.webkit.WebView).lastLoadedUrl}")
        val version = Promise()
        // The result arrives through the Promise, whose value is read right after the call.
        engine.moduleManager.callNativeMethod("JsCommonCoreModule", "getNBCoreVersion", version)
        println("JsCommonCoreModule.getNBCoreVersion -> ${version.value}")

        println("== game: onGlobalCallback, OnSpeechToText")
        GRobot.onGlobalCallback(7, "paused")
        // Reads the newest event delivered to the page after `onGlobalCallback`.
        println("the page got ${events.last().key} ${events.last().value}")
        (GRobotManager.getInstance().getServices("VoiceService") as VoiceService).startRecode { println("the recording's caller got $it") }
        GRobot.OnSpeechToText("hello", 0)

        println("== the page's SSE client")
        val sse = SSENetImpl()
        // A thread-safe list, as the SSE listener and the waiting test thread both touch it.
        val received = java.util.concurrent.CopyOnWriteArrayList<String>()
        sse.setEventListener(object : SSENetImpl.SSEEventListener {
            override fun onSSEStatusChanged(data: Map<String, Any>) {}
            override fun onSSEDataReceived(data: Map<String, Any>) { received += data["data"] as String }
        })
        sse.connect("${backend.url()}/chat/stream", null)
        android.await { received.size == 2 }
        // Each event's data is trimmed, so whitespace around it does not show in the print.
        println("events: ${received.map { it.trim() }}")
        sse.destroy()

        println("== game: closeNativeView, then a web page")
        GRobot.closeNativeView()
        // The close runs from posted work, so the looper is settled before `isShowing` is read.
        android.settle()
        println("isShowing=${GRobot.isShowing()}")
        // The int overload with a URL opens the page in a separate web view activity, which the
        // next line waits for.
        GRobot.showNativeView(1, "https://page.example/faq")
        android.await { android.activities.lastOrNull() is IsolateWebViewActivity }
        println("showNativeView(WebPage) -> IsolateWebViewActivity")
    }

    /**
     * The highlight creator, as the game drives CodeVICreator with its player logged in:
     * the set-up, the creator stopping at the Light licence, then (behind that check, as a licensed
     * install) the templates, a pick, "save local", the H5 share info, a Bilibili share and close.
     */
    @Test
    fun creator() {
        backend.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The player logs in before any creator call, so set-up and its requests run as this
        // player.
        val game = com.tencent.codev_icreate.Game.apply { login("player1", "1") }
        // `licensed = false` makes the first `openCreator` stop at the licence check.
        com.tencent.codev_icreate.forgetLastCreator(licensed = false)
        backend.creatorServer("""{"enableSDK":true}""")
        backend.reply("iproxy/api/share/info", """{"status":0,"data":{"title":"Ace round","channels_new":[{"channel":"bilibili","tags":["ace"]},{"channel":"douyin"}]}}""")
        backend.reply("iproxy/api/event_parser", """{"status":0,"data":[{"gameInfo":{"GameID":7},"clips":[{"start":0}]}]}""")
        // Two templates: a base one with a 10,000 ms clip and "Fast" with a 6,000 ms clip; these
        // give the times "/00:10" and "/00:06" shown later.
        backend.reply("iproxy/api/template/list", """{"status":0,"data":[{"id":"-1","name":"原片","clips":[{"id":"c1","type":1,"duration":10000}]},""" +
            """{"id":"t1","name":"Fast","clips":[{"id":"c1","type":1,"duration":6000}],"renderWidth":720,"renderHeight":1280}]}""")
        println("== game: CodeVICreator.setupWithAppID")
        CodeVICreator.setupWithAppID(activity, "9")
        // Set-up first refreshes its token; the wait ends once a get_config request has been
        // recorded.
        android.await { backend.requests().any { it.path!!.startsWith("/iproxy/api/get_config") } }
        // The newest request's path is cut before `&t=`, so the time parameter does not show in
        // the output.
        println("token_refresh (signed with the refresh token), then ${backend.requests().last().path!!.substringBefore("&t=")}... signed with the token")

        println("== game: openCreator on its clip")
        val clip = com.tencent.codev_icreate.clip("${app.cacheDir}/game.mp4")
        // Only the Light library is served, so registration can unpack it and then stop at the
        // licence.
        backend.reply("k6/42610/${ProcessBitCheck.getLightResName(app)}", okhttp3.mockwebserver.MockResponse().setBody(okio.Buffer().write(zipOf("liblight-sdk.so" to "elf"))))
        CodeVICreator.openCreator(activity, """{"filePath":"$clip","events":{"gameInfo":{"GameID":7}}}""")
        // The game is told the page closed once registration fails; the toast that was shown is
        // read next.
        android.await { game.heard("onClosePageSuccess").isNotEmpty() }
        println("the Light registration stops at the licence: toast '${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}', the game heard onClosePageSuccess")
        println("== behind the licence check: openCreator again")
        com.tencent.codev_icreate.forgetLastCreator(licensed = true)
        CodeVICreator.openCreator(activity, """{"filePath":"$clip","events":{"gameInfo":{"GameID":7}}}""")
        // Takes the newest creator dialog among all shown dialogs, since the first `openCreator`
        // may have shown one too.
        val dialog = org.robolectric.shadows.ShadowDialog.getShownDialogs().filterIsInstance<CodeVCreatorDialog>().last()
        fun shown(id: Int) = dialog.findViewById<android.widget.TextView>(id).text.toString()
        // Waits for both the base template's length, 10 s, and the title from share/info, since
        // each comes from a different request.
        android.await { shown(CreatorR.id.tv_time) == "/00:10" && shown(CreatorR.id.tv_title) == "Ace round" }
        // Gives posted UI work 100 ms to finish, so the share channel list is filled when it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        println("the creator shows '${shown(CreatorR.id.tv_title)}', the base template rendered (${shown(CreatorR.id.tv_time)}), " +
            "share to ${texts(dialog.findViewById(CreatorR.id.rv_share))}")
        // Position 1 is "Fast", the second template; `findViewHolderForAdapterPosition` returns
        // null if that row is not laid out, and `!!` then throws.
        dialog.findViewById<androidx.recyclerview.widget.RecyclerView>(CreatorR.id.rv_template).findViewHolderForAdapterPosition(1)!!
            .itemView.findViewById<View>(CreatorR.id.iv_cover).performClick()
        android.await { shown(CreatorR.id.tv_time) == "/00:06" }
        println("pick 'Fast' -> rendered (${shown(CreatorR.id.tv_time)})")
        // Reports free space on external storage, so the save does not fail on a storage check.
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200_000, 200_000, 200_000)
        dialog.findViewById<View>(CreatorR.id.cl_save_local).performClick()
        android.await { game.heard("onResultVideoExported").isNotEmpty() }
        // `single()` throws unless the export was reported exactly once.
        val exported = org.json.JSONObject(game.heard("onResultVideoExported").single())
        println("save local -> the game heard onResultVideoExported: ${exported.getString("filmLocalPath")}, ${exported.getString("coverLocalPath")}")

        println("== game: getShareInfo for a WeChat share")
        backend.reply("iproxy/api/account/distribution_douyin_mobile_update", """{"status":0,"data":{"jumpUrl":"https://h5.example/v1","coverUrl":"https://h5.example/c1"}}""")
        // Adds the platform and file name to the export result JSON itself and sends it as the
        // request.
        CodeVICreator.getShareInfo(activity, exported.put("sharePlatform", "WxFriend").put("fileName", "game.mp4").toString())
        android.await { game.heard("onGetShareInfo").isNotEmpty() }
        println("the game heard onGetShareInfo: jumpUrl ${org.json.JSONObject(game.heard("onGetShareInfo").single()).getString("jumpUrl")}")

        println("== the player shares to Bilibili (bound already): upload, then publish")
        // Makes that package appear installed, and the account list reports the channel as already
        // bound, so sharing goes straight to upload.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "tv.danmaku.bili" })
        backend.reply("iproxy/api/account/list", """{"status":0,"data":[{"channel_code":"bilibili","status":1,"openid":"b1"}]}""")
        backend.reply("iproxy/api/upload_cosSign", """{"status":0,"data":{"Credentials":{"TmpSecretId":"id","TmpSecretKey":"k","Token":"tok"},"path":"codev/"}}""")
        backend.reply("iproxy/api/account/distribution_update", """{"status":0}""")
        // Position 0 is the first channel in the share/info reply.
        dialog.findViewById<androidx.recyclerview.widget.RecyclerView>(CreatorR.id.rv_share).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        android.await { backend.requests().any { it.path!!.startsWith("/iproxy/api/account/distribution_update") } }
        println("the game heard onChannelButtonClicked (${org.json.JSONObject(game.heard("onChannelButtonClicked").single()).getString("sharePlatform")}); " +
            "uploaded ${backend.requests().filter { it.method == "PUT" }.map { it.path }}, then distribution_update")

        println("== game: closeCreator")
        CodeVICreator.closeCreator(activity)
        // Parses each data report's body from a clone and collects its `eventName`.
        val reports = { backend.requests().filter { it.path!!.startsWith("/iproxy/api/codev_data_report") }.map { org.json.JSONObject(it.body.clone().readUtf8()).getString("eventName") } }
        // Waits until exactly two highlight_editor_expose reports have been recorded.
        android.await { reports().count { it == "highlight_editor_expose" } == 2 }
        println("the game heard onClosePageSuccess ${game.heard("onClosePageSuccess").size} times; reports sent: ${reports()}")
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
        // The class name of the component in the newest forwarded plugin intent; both `!!` throw
        // when the request has no such intent or component.
        fun pluginStarts() = game.pluginRequest().getParcelableExtra("pluginIntent", Intent::class.java)!!.component!!.className
        println("== game: ESTPluginManager.available2 before init -> ${ESTPluginManager.available2()}")
        // All three server switches are on, so the popup and the message box are enabled for the
        // calls below.
        game.giveServer(switches = mapOf("box_switch" to "1", "popup_win_switch" to "1", "entry_msgbox" to "1"))
        val upload = java.net.URLEncoder.encode("${backend.url()}/upload", "UTF-8")
        val box = org.json.JSONObject(mapOf("upload_url" to upload, "upload_key" to "k9")).toString()
        // One message of type 1 carrying the upload URL and key.
        backend.reply("v1/messagebox/pull_entry_msgbox", org.json.JSONObject(mapOf("result" to 0, "data" to mapOf("seq" to 5,
            "message_list" to listOf(mapOf("message_type" to 1, "message_content" to box))))).toString())
        backend.reply("upload", "{}")
        println("== game: ESTPluginManager.init(activity, params, 3 = Android native), then listens on getGameCallSubject()")
        println("the game heard: ${game.init(screen)}")
        // Filters the plugin requests by the load action and prints the short class name of the
        // service that was asked.
        println("the plugin's process service was asked: ${game.pluginRequest("com.tencent.estv.shadow.LOAD_PLUGIN").let { "${it.action} ${it.component!!.shortClassName}" }}")
        println("available(p1) -> ${ESTPluginManager.available("p1")}, available(p9) -> ${ESTPluginManager.available("p9")}, available2 -> ${ESTPluginManager.available2()}")
        println("== game: firePlugin, openPopWindow, openCommunity")
        println("firePlugin(p1, 1) -> ${ESTPluginManager.firePlugin("p1", 1)}, the plugin was asked to start ${pluginStarts()}")
        // `openPopWindow` is called twice, so the second answer can be compared with the first.
        println("openPopWindow -> ${ESTPluginManager.openPopWindow()}, the plugin was asked to start ${pluginStarts()}; again -> ${ESTPluginManager.openPopWindow()}")
        println("openCommunity -> ${ESTPluginManager.openCommunity("https://club.example/c/1")}")
        println("== game: getRoomList, reportAtta")
        backend.reply("unite/v1/tvservice/get_roomlist", """{"result":0,"data":{"room_list":[{"room_id":"r1","title":"Final"}]}}""")
        ESTPluginManager.getRoomList("{}")
        // Index 1 below is the second message the game heard, so this waits until there are two.
        awaitMain { game.messages.size == 2 }
        println("getRoomList -> the game heard: ${game.messages[1]}")
        ESTPluginManager.reportAtta("live_entry", "click", arrayOf("p1"))
        // Waits for the /kv post whose form body holds `event_type=click`; other /kv posts are
        // skipped.
        awaitMain { backend.requests().any { it.path == "/kv" && it.body.clone().readUtf8().contains("event_type=click") } }
        // Splits the form body on `&` and keeps the event fields and `v1`.
        println("reportAtta -> Track sent: ${backend.requests().last { it.path == "/kv" && it.body.clone().readUtf8().contains("event_type=click") }.body.clone().readUtf8().split("&").filter { it.startsWith("event_") || it.startsWith("v1=") }}")
        println("== the plugin calls the game engine; the game answers")
        // The game's answer echoes the `data` field of the plugin's JSON with a success code of 0.
        game.answer = { json, result -> result.success(0, "jumped to " + org.json.JSONObject(json).getString("data")) }
        println("callGameEngine -> ${game.pluginCallsGame("""{"type":"10","data":"lobby"}""")}")
        println("== the plugin runs game functions by key (WeChat is installed on this phone; MSDK and Midas are not to be had)")
        val wechat = ComponentName("com.tencent.mm", "com.tencent.mm.ShareUI")
        shadowOf(app.packageManager).addActivityIfNotPresent(wechat)
        // An ACTION_SEND filter for text/plain, so a plain-text share resolves to the activity
        // added on the line above.
        shadowOf(app.packageManager).addIntentFilterForActivity(wechat, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
        println("shareFun -> ${game.pluginCallsFunction("shareFun", """{"type":2,"scene":1,"appId":"w1","title":"Final","desc":"Live now","url":"https://club.example/l"}""")}, " +
            "handed on: ${shadowOf(screen).nextStartedActivity.let { "${it.`package`}: ${it.getStringExtra(Intent.EXTRA_TEXT)!!.replace("\n", " | ")}" }}")
        println("OpenMSDKWebView type 1 -> ${game.pluginCallsFunction("OpenMSDKWebView", """{"type":1,"url":"https://club.example/w"}""")}")
        // Type 2 with an app link; the next started activity's data shows where it was sent.
        println("OpenMSDKWebView type 2 -> ${game.pluginCallsFunction("OpenMSDKWebView", """{"type":2,"url":"mqqapi://mini/1"}""")}, opened ${shadowOf(screen).nextStartedActivity.dataString}")
        println("MidasPay -> ${game.pluginCallsFunction("MidasPay", """{"offerId":"o1","num":6,"accountType":"1"}""")}")
        println("GetMSDKUrl -> ${game.pluginCallsFunction("GetMSDKUrl", """{"url":"https://club.example/m"}""")}")
        println("== another user inits; the message box asks for the logs")
        println("the game heard: ${game.init(screen, LiveGame.initJson("o2"))}")
        awaitMain { backend.requests().any { it.path!!.startsWith("/upload") } }
        val sent = backend.requests().last { it.path!!.startsWith("/upload") }
        // Reads the entry names from the uploaded zip body, stopping when `nextEntry` returns
        // null.
        val names = java.util.zip.ZipInputStream(java.io.ByteArrayInputStream(sent.body.readByteArray())).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        println("uploaded with upload_key=${sent.requestUrl!!.queryParameter("upload_key")}: $names")
        println("== game: quitLiveSdk")
        // Prints what `quitLiveSdk` returned and whether it asked for this process to be killed.
        println("quitLiveSdk -> ${ESTPluginManager.quitLiveSdk(screen, "{}")}, the SDK's process ended: ${ShadowProcess.wasKilled(Process.myPid())}")
        game.stop()
    }

    /**
     * Passes the call to the `android` helper; `args` defaults to null for methods that take no
     * arguments.
     */
    private fun call(dart: BinaryMessenger, channel: String, method: String, args: Any? = null) = android.call(dart, channel, method, args)
}
