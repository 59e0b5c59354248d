/*
 * Runs an Android service that takes command intents from the game side and turns them into
 * actions: launching the club Flutter UI, refreshing login info, reporting events, pinning
 * home-screen widgets and pre-warming a headless Flutter engine. Commands flow from onStartCommand
 * to handleCmd, which first lets the Interceptor2 built in onCreate consume them and then
 * dispatches on the intent action. The service holds an optional FlutterEngine, a
 * flutterPreHandled flag and a main-looper handler for delayed retries. tryStartFlutter creates
 * the engine at most once per service instance, and destroyFlutterEngine, the Dart
 * "notifyPreloadComplete" call or onDestroy tears it down. Config fetched by requestConfig is
 * stored as MMKV flags that later commands read.
 */
package com.alletia.flutter.im

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.text.format.DateUtils
import android.util.Log
import android.widget.Toast

import com.google.gson.Gson
import com.alletia.common.log.Logger2
import com.alletia.flutter.CyrirenSDK
import com.alletia.flutter.engine.AssetsInfo
import com.alletia.flutter.engine.AssetsLoader
import com.alletia.flutter.engine.ConchDownloader
import com.alletia.flutter.engine.EngineResMgr
import com.alletia.flutter.engine.ResLoadCallback
import com.alletia.flutter.engine.TestDownloadSpeed
import com.alletia.flutter.ids.GameLaunchEventReporter
import com.alletia.flutter.hotfix.libapp.HotfixAppSoMgr
import com.alletia.flutter.hotfix.libapp.HotfixLibAppDownloader
import com.alletia.flutter.launch.Interceptor2
import com.alletia.flutter.launch.NoopInterceptor
import com.alletia.flutter.launch.SoLoadInterceptor
import com.alletia.flutter.player.window.PlayerWindowManager
import com.alletia.flutter.util.BuglyHelper
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.WidgetCommonType
import com.alletia.cyriren.utils.DeviceUtils
import com.alletia.flutter.support.SnsAuthHelper
import com.alletia.cyriren.appwidget.WidgetAlarmManager
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.appwidget.channel.RealConnectionMgr
import com.alletia.cyriren.appwidget.channel.ScreenStateReceiver
import com.alletia.cyriren.appwidget.util.UniversalWidgetDispatcher
import com.alletia.cyriren.utils.config.ConfigCallback
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.config.PBConfigProtocol.ClientKVReq
import com.alletia.cyriren.utils.report.TDMReportUtil
import app.cyriren.util.MMKVUtil
import app.cyriren.util.CyrirenUtil
import app.cyriren.util.UserManager

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class CyrirenBGService : Service() {
    companion object {
        /**
         * Message.what tag for the delayed tryStartFlutter retry; the handler matches on it and
         * every removeMessages call uses it, so only that pending retry is cancelled.
         */
        private var retryMessageWhat = 1001
        /**
         * Fallback delay of 5000 ms for the retry, used when the "retry_fs_delay" config value is
         * absent.
         */
        private var retryDelayMs = 5000L

        /**
         * Binds with BIND_AUTO_CREATE, so the service is created if it is not running, and the
         * explicit class plus package keep the intent inside this app. A failure is only logged,
         * so the caller's connection then never receives onServiceConnected.
         */
        fun bindService(
            context: Context,
            connection: ServiceConnection,
        ) {
            try {
                val intent = Intent(context, CyrirenBGService::class.java)
                intent.setPackage(context.packageName)
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            } catch (e: Throwable) {
                Log.e("CyrirenBGService", "bindCyrirenService: e=$e")
            }
        }

        /**
         * Android throws when unbinding a connection that is not bound; that case is caught and
         * logged here, so calling this twice does no harm.
         */
        fun unbindService(
            context: Context,
            connection: ServiceConnection,
        ) {
            try {
                context.unbindService(connection)
            } catch (e: Throwable) {
                Log.e("CyrirenBGService", "unbindService: e=$e")
            }
        }

        /**
         * The lobby path passes forceDownload = true; launchSdk relies on the default of false.
         */
        fun preloadResources(
            context: Context,
            callback: ResLoadCallback,
            forceDownload: Boolean? = false
        ) {
            EngineResMgr.loadResources(context, callback, forceDownload)
        }

        /**
         * Handles calls from Dart on the "com.sns/pre_handle_flutter" channel, and acts only on
         * "notifyPreloadComplete". It destroys the warm engine and nulls the field but leaves
         * flutterPreHandled true, so tryStartFlutter will not build another engine in this service
         * instance.
         */
        private fun onPreloadCall(
            service: CyrirenBGService,
            call: MethodCall,
            result: MethodChannel.Result,
        ) {
            if (call.method == "notifyPreloadComplete") {
                Logger2.debug("CyrirenBGService", "FlutterBackgroundService handleEnterGameLobby method=${call.method} arguments=${call.arguments}")
                try {
                    // t1 is taken before destroy(), so the reported duration covers the engine
                    // teardown.
                    val t1 = System.currentTimeMillis()
                    service.flutterEngine?.let { engine ->
                        engine.destroy()
                        service.flutterEngine = null
                        // The destroy-duration event is sent at most once per calendar day,
                        // because the stamp is written only after a report.
                        if (!DateUtils.isToday(MMKVUtil.getLong("preHandle_flutter_destroy_time"))) {
                            TDMReportUtil.reportEvent3("ei", mapOf("name" to "preHandle_flutter_destroy", "duration" to "${System.currentTimeMillis() - t1}"))
                            MMKVUtil.putLong("preHandle_flutter_destroy_time", System.currentTimeMillis())
                        }
                    }
                } catch (e: Throwable) {
                    // Errors thrown during teardown are reported with a truncated stack trace and
                    // are not passed on to the channel.
                    TDMReportUtil.reportEvent3("ei", mapOf("name" to "preHandle_flutter_destroy_exception", "desc" to TDMReportUtil.getTruncatedStackTrace(e)))
                }
            }
        }

        /**
         * 热修复 app so 资源预下载
         * @param isFromLobby 用来区分调用方，从大厅许需要动态决策下载
         */
        fun prefetchHotfixAppSo(context: Context, isFromLobby: Boolean) {
            // Gates run in order: the feature must be enabled, then the prefetch switch, then the
            // club-user check. The switch only blocks lobby calls, so launchSdk (isFromLobby =
            // false) bypasses it. Example: isFromLobby = false, switch false, club-only true,
            // "hasLaunchClub" true gives a download. The same case with isFromLobby = true returns
            // early.
            Logger2.debug("CyrirenBGService", "enableHotfixAppSo:${HotfixAppSoMgr.isEnabled()}")
            if (!HotfixAppSoMgr.isEnabled()) {
                return
            }
            val prefechSwitch = PBConfigMgr.instance.optBool("hotfix_app_so_prefetch_switch", true)
            val prefechOnlyClubUser = PBConfigMgr.instance.optBool("hotfix_app_so_prefetch_onlyfor_club_user", true)
            Logger2.debug("CyrirenBGService", "prefechSwitch:$prefechSwitch prefechOnlyClubUser:$prefechOnlyClubUser")
            if (isFromLobby && !prefechSwitch) {
                Logger2.debug("CyrirenBGService", "ignore predownload as prefechSwitch is false")
                return
            }
            if (prefechOnlyClubUser) {
                // "hasLaunchClub" is written by launchSdk before it calls this method, so that
                // call always counts as a club user.
                val isClubUser = MMKVUtil.getBoolean("hasLaunchClub", false)
                if (isClubUser) {
                    HotfixAppSoMgr.downloadPatch(context, isFromLobby)
                }
            } else {
                HotfixAppSoMgr.downloadPatch(context, isFromLobby)
            }
        }
    }

    /**
     * The same binder instance is returned from every onBind.
     */
    private val binder = LocalBinder()
    private var flutterEngine: FlutterEngine? = null
    /**
     * Set true when pre-warming starts or when the engine is destroyed for a club launch, and
     * never reset in this class, so tryStartFlutter builds at most one engine per service
     * instance.
     */
    private var flutterPreHandled = false
    /**
     * Chosen in onCreate from the build flag. It can consume commands in handleCmd and, through
     * canLaunch, block pre-warming.
     */
    private var backgroundEngine: Interceptor2? = null
    /**
     * Last route given to checkAndUpdateAuthInfo; the next call compares against it to detect an
     * account change.
     */
    private var initialRoute = ""
    /**
     * Non-null once registered, so repeated onStartCommand calls register the receiver only once.
     */
    private var screenStateReceiver: ScreenStateReceiver? = null

    private fun createBackgroundEngine(): Interceptor2 {
        return if (BuildConfig.ENABLE_SLICE_MODE) {
            SoLoadInterceptor(this)
        } else {
            NoopInterceptor(this)
        }
    }

    /**
     * Bound to the main looper, so the retry runs on the main thread. It calls tryStartFlutter
     * with isForRetryMessage = false, so if Flutter still cannot launch, no further retry is
     * queued.
     */
    private val handler =
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (msg.what == retryMessageWhat && msg.obj is String) {
                    Logger2.debug("CyrirenBGService", "tryStartFlutterBGService When 15s time is up")
                    tryStartFlutter(this@CyrirenBGService, msg.obj as String, false)
                }
            }
        }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        Logger2.info("CyrirenBGService", "onUnbind ")
        return true
    }

    override fun onBind(intent: Intent): IBinder {
        Logger2.info("CyrirenBGService", "onBind ")
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        // The crash reporter is set up only in REMOVE_NON_CRITICAL builds, before the interceptor
        // is created.
        if (BuildConfig.REMOVE_NON_CRITICAL) {
            initCrashSight(applicationContext)
        }
        backgroundEngine = createBackgroundEngine()
        backgroundEngine?.onServiceCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the pending retry first keeps the handler from starting an engine on a
        // destroyed service. The receiver passed to unregisterListener is null if it was never
        // registered.
        handler.removeMessages(retryMessageWhat)
        flutterEngine?.destroy()
        flutterEngine = null
        RealConnectionMgr.unregisterListener(applicationContext, screenStateReceiver)
        Logger2.info("CyrirenBGService", "onDestroy")
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // Errors from handleCmd are logged here, so the receiver registration below still runs for
        // every command.
        try {
            super.onStartCommand(intent, flags, startId)
            Logger2.info("CyrirenBGService", "onStartCommand")
            handleCmd(intent)
        } catch (e: Throwable) {
            Logger2.info("CyrirenBGService", "error: $e")
            e.printStackTrace()
        }
        // The widgets' push channel runs while this service does, once config enables it.
        if (screenStateReceiver == null && WidgetConfigMgr.isWsEnabled()) {
            screenStateReceiver = ScreenStateReceiver()
            RealConnectionMgr.registerListener(this, screenStateReceiver!!)
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it, so commands
        // are only handled when intents arrive.
        return START_NOT_STICKY
    }

    /**
     * Loaded by reflection, so a build without the crash-report library just lands in the catch.
     * The server URL is set before initCrashReport is invoked.
     */
    private fun initCrashSight(context: Context) {
        try {
            Log.i("CyrirenBGService", "initCrashSight")
            val clazz = Class.forName("com.uqm.crashsight.crashreport.CrashReport")
            val setServerUrl = clazz.getDeclaredMethod("setServerUrl", String::class.java)
            val initCrashReport = clazz.getDeclaredMethod("initCrashReport", Context::class.java, String::class.java, Boolean::class.javaPrimitiveType)
            setServerUrl.invoke(null, "https://android.crashsight.wetest.net/rqd/pb/async")
            initCrashReport.invoke(
                null,
                context,
                "YOUR_CRASHSIGHT_APP_ID",
                false,
            )
        } catch (e: Throwable) {
            Log.e("CyrirenBGService", "initCrashSight err", e)
        }
    }

    private fun checkAndUpdateAuthInfo(
        initialRoute: String,
        from: String,
    ) {
        // The stored route is compared with the new one before it is overwritten; swapping these
        // two lines would make isChange meaningless.
        val isChange = UserManager.instance.isUserInfoChanged(this.initialRoute, initialRoute)
        this.initialRoute = initialRoute
        UserManager.instance.init(initialRoute)
        BuglyHelper.setUserId(UserManager.instance.openId)
        Logger2.debug(
            "CyrirenBGService",
            "checkAndUpdateAuthInfoChange action:$from isChange:$isChange " +
                    "openid:${UserManager.instance.openId} " +
                    "region:${UserManager.instance.accountRegion} " +
                    "lang:${UserManager.instance.lang}",
        )
        // The SNS info is cached on every call, whether or not the account changed.
        SnsAuthHelper.cacheSnsInfo(applicationContext, initialRoute)
        if (isChange) {
            try {
                // The lobby path skips this fetch because handleEnterGameLobby issues its own
                // request. An empty route (logged out) never triggers a fetch.
                if (from != "enter_game_lobby") {
                    if (this.initialRoute.isNotEmpty()) {
                        requestConfig(null, PBConfigMgr.instance.optBool("force_req_config", true))
                    }
                }
                if (PBConfigMgr.instance.optBool("report_auth_change", false)) {
                    // code is "1" when the new route is non-empty and "0" when it is empty.
                    TDMReportUtil.reportEvent3(
                        "ei",
                        mapOf(
                            "name" to "auth_change",
                            "scence" to from,
                            "code" to if (this.initialRoute.isNotEmpty()) "1" else "0",
                        ),
                    )
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                Logger2.exception("CyrirenBGService", "", e)
            }
        }
    }

    private fun handleCmd(intent: Intent?) {
        // A null intent (for example, a system restart) is ignored.
        if (intent == null) return
        val cmd = intent.action
        Logger2.info("CyrirenBGService", "handleCmd cmd=$cmd")
        // Below API 21 every command is refused; only launch_club shows a toast explaining why.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (cmd == "launch_club") {
                Toast.makeText(this, applicationContext.getString(R.string.not_support_cur_sys_os), Toast.LENGTH_LONG).show()
            }
            Log.e("CyrirenBGService", "This feature is not supported on devices below Android 5.0")
            return
        }
        // The interceptor sees each command before the dispatch below and can consume it.
        if (backgroundEngine?.handleCommand(intent) == true) {
            Log.e("CyrirenBGService", "handleCmd is intercepted")
            return
        }
        when (cmd) {
            "launch_club" -> {
                // A widget-install route ("/add_widget_guide") pins the widget, or becomes the
                // guide page's route.
                if (UniversalWidgetDispatcher.interceptWidgetInstall(applicationContext, intent)) return
                // A missing extra becomes an empty route, not an error.
                val initialRoute = intent.getStringExtra("init_router") ?: ""
                launchSdk(applicationContext, initialRoute)
                TestDownloadSpeed.markEntered()
            }
            "logout" -> {
                handleGameLogout(applicationContext)
            }
            "game_activity_lifecycle" -> {
                GameLaunchEventReporter.reportLaunchEvent(applicationContext, intent)
            }
            "enter_game_lobby" -> {
                // Requires the init_router extra. Without it, !! throws, onStartCommand's catch
                // logs the error, and the rest of this branch is skipped.
                val initialRoute = intent.getStringExtra("init_router")!!
                checkAndUpdateAuthInfo(initialRoute, "enter_game_lobby")
                // init must precede getPatchInfo.
                ConchDownloader.init(applicationContext)
                ConchDownloader.getPatchInfo()
                if (AppWidgetHelper.hasAnyWidget(applicationContext)) {
                    AppWidgetHelper.sendGameLaunchBroadcast(applicationContext)
                }
                WidgetAlarmManager.refreshAlarm(applicationContext)
                try {
                    // The installed-widget report runs at most once per day and only when
                    // "report_installed_widget" was stored true by applyConfigFlags. A type of -1
                    // skips both the report and the stamp, so the check repeats on the next lobby
                    // entry.
                    val lastInstallTime = MMKVUtil.getLong("last_report_install_time")
                    val needReport = MMKVUtil.getBoolean("report_installed_widget")
                    if (needReport && !DateUtils.isToday(lastInstallTime)) {
                        val type = AppWidgetHelper.getInstalledWidgetTypes(applicationContext)
                        if (type != -1) {
                            MMKVUtil.putLong("last_report_install_time", System.currentTimeMillis())
                            TDMReportUtil.reportEvent3(
                                "ei",
                                mapOf(
                                    "name" to "installed_widget",
                                    "type" to AppWidgetHelper.getInstalledWidgetTypes(applicationContext).toString(),
                                ),
                            )
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    Logger2.exception("CyrirenBGService", "", e)
                }
                try {
                    val url = intent.getStringExtra("url")
                    val uri = Uri.parse(url)
                    var from = uri.getQueryParameter("from")
                    var type = uri.getQueryParameter("type")
                    var scence = uri.getQueryParameter("scence")

                    if (from.isNullOrBlank() && url?.contains("from=") == true) {
                        from = parseQueryParam(url, "from")
                    }
                    if (type.isNullOrBlank() && url?.contains("type=") == true) {
                        type = parseQueryParam(url, "type")
                    }

                    if (scence.isNullOrBlank() && url?.contains("scence=") == true) {
                        scence = parseQueryParam(url, "scence")
                    }

                    Logger2.debug("CyrirenBGService", "launch from: from: $from scene:$scence url:$url")
                    // Only launches whose from value is app_widget are reported.
                    if (from == "app_widget") {
                        TDMReportUtil.reportEvent3(
                            "ei",
                            mapOf(
                                "name" to "launch_from_widget",
                                "type" to (type ?: ""),
                                "scence" to (scence ?: ""),
                            ),
                        )
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                // With remote resources, lobby handling waits for a forced asset load. Success
                // needs code 0 and non-null assetsInfo; otherwise a failure event is sent with the
                // time since UserManager's timestamp, and the lobby setup is skipped.
                if (EngineResMgr.isUseRemoteRes) {
                    preloadResources(applicationContext, object : ResLoadCallback {
                        override fun onResult(code: Int, msg: String?, assetsInfo: AssetsInfo?) {
                            if (code == 0 && assetsInfo != null) {
                                handleEnterGameLobby(applicationContext, initialRoute)
                            } else {
                                TDMReportUtil.reportEvent3(
                                    "ei",
                                    mapOf(
                                        "name" to "sdk_pre_init_failed",
                                        "duration" to "${System.currentTimeMillis() - UserManager.instance.timestamp}"
                                    )
                                )
                                Logger2.error("CyrirenSDK", "preInit failed: $code $msg")
                            }
                        }
                    }, true)
                } else {
                    handleEnterGameLobby(applicationContext, initialRoute)
                }
            }
            "game_start" -> {
                // Under this action, the "init_router" extra is a boolean meaning "close
                // picture-in-picture", not a route.
                val closePip = intent.getBooleanExtra("init_router", false)
                handleGameStart(applicationContext, closePip)
                // Defaults differ: stopping asset downloads is off unless enabled, while
                // cancelling the app-so download is on unless disabled.
                if (MMKVUtil.getBoolean("stopDownloadWhenGameStart", false)) {
                    AssetsLoader.instance.stopDownloadOnGameStart()
                }
                if (MMKVUtil.getBoolean("stopDownloadAppSoWhenGameStart", true)) {
                    HotfixLibAppDownloader.getInstance().cancelDownload()
                }
                // Killing the process comes last, so the video close and download stops above run
                // first; nothing after this line would run.
                if (closePip && MMKVUtil.getBoolean("game_start_exit", true)) {
                    Process.killProcess(Process.myPid())
                }
            }
            "sns.action.CLOSE_PIP" -> {
                closeVideoWindow(applicationContext)
            }
            "auth_info_change" -> {
                // An intent without a route is ignored.
                intent.getStringExtra("init_router")?.let {
                    checkAndUpdateAuthInfo(it, "auth_info_change")
                }
            }
            "pin_widget_request" -> {
                val scene = intent.getStringExtra("game_scene")
                val initialRoute = intent.getStringExtra("init_router")
                try {
                    // SNS info is cached only when "no_event" (default true) holds and the route
                    // mentions openid in any case.
                    if (PBConfigMgr.instance.optBool("no_event", true) &&
                        initialRoute != null && initialRoute.contains("openid", true)
                    ) {
                        SnsAuthHelper.cacheSnsInfo(applicationContext, initialRoute)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    Logger2.exception("CyrirenBGService", "pin_widget_request", e)
                }
                // Runs only on API 26 and above; below that nothing is pinned, but the event at
                // the end is still sent. Order: a listed manufacturer gets the guide; otherwise
                // needPerm = false or hasPerm = false pins directly; only needPerm and hasPerm
                // both true gives the guide.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val needPerm = PBConfigMgr.instance.optBool("req_perm_before_pin_widget", false)
                    val hasPerm = DeviceUtils.isReqShortcutPermForWidget(applicationContext)
                    val launchWidgetGuideCfg = PBConfigMgr.instance.optString("widget_guide_manu", "[\"infinix\",\"tecno\",\"vivo\", \"nubia\"]")
                    Logger2.info("CyrirenBGService", "reqPerm:$needPerm manu:${Build.MANUFACTURER} launchWidgetGuideCfg:$launchWidgetGuideCfg")
                    if (DeviceUtils.isCurDeviceInWhiteList(launchWidgetGuideCfg)) {
                        launchWidgetGuide(true, getWidgetQuery(initialRoute))
                    } else if (!hasPerm || !needPerm) {
                        // requestInstallWidget names the type; requestInstallFriendWidget does not.
                        val type = intent.getIntExtra("widget_type", WidgetCommonType.WidgetType.TYPE_FRIEND.ordinal)
                        AppWidgetHelper.requestPinWidget(applicationContext, AppWidgetHelper.getProviderClass(type), AppWidgetHelper.toDartWidgetType(type))
                    } else {
                        launchWidgetGuide(true, getWidgetQuery(initialRoute))
                    }
                }
                // Sent for every pin request. A missing game_scene becomes the string "null".
                TDMReportUtil.reportEvent3(
                    "game_install_widget",
                    mapOf(
                        "scence" to scene.toString(),
                    ),
                )
            }
        }
    }

    /**
     * An empty config leaves earlier values alone. Otherwise each of the three flags is stored
     * true only for the exact string "true", so an absent key writes false.
     */
    private fun applyConfigFlags(config: Map<String, String>) {
        if (config.isEmpty()) return
        MMKVUtil.putBoolean("cyriren_library_injector", config["cyriren_library_injector"] == "true")
        MMKVUtil.putBoolean("req_cfg_first", config["req_cfg_first"] == "true")
        MMKVUtil.putBoolean("report_installed_widget", config["report_installed_widget"] == "true")
    }

    /**
     * Returns the route's raw encoded query when the route mentions openid, for example
     * "x?openid=1&ticket=2" gives "openid=1&ticket=2". In any other case, including a parse error,
     * it falls back to the cached SNS query.
     */
    private fun getWidgetQuery(initialRoute: String?): String {
        var query = ""
        try {
            if (!initialRoute.isNullOrEmpty() && initialRoute.contains("openid", true)) {
                val uri = Uri.parse(initialRoute)
                val queryParam = uri.encodedQuery ?: ""
                query = queryParam
                Logger2.debug("CyrirenBGService", "pin_widget_request initialRoute:$initialRoute\n query:$query")
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger2.exception("CyrirenBGService", "initialRoute parse", e)
        }
        if (query.isEmpty()) {
            val cachedQuery = SnsAuthHelper.buildSnsQuery()
            query = cachedQuery
        }
        return query
    }

    /**
     * 拉起桌面组件引导
     */
    private fun launchWidgetGuide(needPerm: Boolean, query: String) {
        // Example: needPerm = true and query "openid=1" gives
        // "/add_widget_guide?&needPerm=1&openid=1". An empty query leaves a trailing '&'.
        val finalInitialRoute = "/add_widget_guide?&needPerm=${if (needPerm) "1" else "0"}&$query"
        Logger2.debug(
            "CyrirenBGService",
            "pin_widget_request hasOpenid:${finalInitialRoute.contains("openid", true)} " +
                    "hasTicket:${finalInitialRoute.contains("ticket", true)}",
        )
        CyrirenSDK.launchClub(applicationContext, finalInitialRoute)
    }

    /**
     * Initialises UserManager from the route, reports the start, then opens the Flutter activity.
     * The warm engine is destroyed just before the activity starts, so the two never run together.
     * With remote resources the start is asynchronous, but "hasLaunchClub" and the hotfix prefetch
     * run at once, whatever the load's outcome.
     */
    private fun launchSdk(
        context: Context,
        initialRoute: String,
    ) {
        try {
            UserManager.instance.init(initialRoute)
            val params =
                mutableMapOf<String, Any>(
                    "ticket" to if (UserManager.instance.isTicketPresent) "1" else "0",
                    "game_scene" to UserManager.instance.gameScene,
                    "path" to UserManager.instance.path,
                )
            TDMReportUtil.reportEvent3(
                "ei",
                mapOf(
                    "name" to "launch_sdk_start",
                    "openid" to UserManager.instance.openId,
                    "desc" to Gson().toJsonTree(params).toString(),
                    "duration" to "${System.currentTimeMillis() - UserManager.instance.timestamp}",
                    "type" to if (UserManager.instance.isFromCache) "1" else "0"
                )
            )
            if (EngineResMgr.isUseRemoteRes) {
                preloadResources(context, object : ResLoadCallback {
                    override fun onResult(code: Int, msg: String?, assetsInfo: AssetsInfo?) {
                        // Unlike the lobby path, only code 0 is checked here, so a null assetsInfo
                        // is passed through.
                        if (code == 0) {
                            destroyFlutterEngine()
                            CyrirenSDK.startFlutterActivity(initialRoute, context, assetsInfo)
                        } else {
                            TDMReportUtil.reportEvent3(
                                "ei", mapOf(
                                    "name" to "launch_sdk_failed",
                                    "duration" to "${System.currentTimeMillis() - UserManager.instance.timestamp}",
                                )
                            )
                            Logger2.error("CyrirenSDK", "launchSdk failed: $code $msg")
                        }
                    }
                })
            } else {
                destroyFlutterEngine()
                CyrirenSDK.startFlutterActivity(initialRoute, context, null)
            }
            MMKVUtil.putBoolean("hasLaunchClub", true)
            HotfixAppSoMgr.checkPatchTags()
            prefetchHotfixAppSo(applicationContext, false)
        } catch (e: Throwable) {
            // Any error before the activity starts is reported with a stack trace and the time
            // since UserManager's timestamp, and is not thrown.
            TDMReportUtil.reportEvent3(
                "ei", mapOf(
                    "name" to "launch_sdk_exception",
                    "duration" to "${System.currentTimeMillis() - UserManager.instance.timestamp}",
                    "desc" to TDMReportUtil.getTruncatedStackTrace(e),
                )
            )
            Log.e("CyrirenSDK", "startActivity: e=$e")
        }
    }

    /**
     * Cancels any pending retry, destroys the engine and reports the cost only if an engine
     * existed, since let runs on the still-held reference after destroy(). Setting
     * flutterPreHandled true stops later lobby entries from pre-warming again.
     */
    private fun destroyFlutterEngine() {
        try {
            handler.removeMessages(retryMessageWhat)
            val t1 = System.currentTimeMillis()
            flutterEngine?.destroy()
            flutterEngine?.let {
                TDMReportUtil.reportEvent3(
                    "ei",
                    mapOf(
                        "name" to "launch_flutter_destroy",
                        "duration" to "${System.currentTimeMillis() - t1}",
                    ),
                )
                Logger2.info("CyrirenBGService", "FlutterBackgroundService launchCyrirenUI destroy pre handle engine cost:${System.currentTimeMillis() - t1}ms")
            }
            flutterEngine = null
            flutterPreHandled = true
        } catch (e: Throwable) {
            TDMReportUtil.reportEvent3(
                "ei", mapOf(
                    "name" to "flutter_destroy_exception",
                    "duration" to "${System.currentTimeMillis() - UserManager.instance.timestamp}",
                    "desc" to TDMReportUtil.getTruncatedStackTrace(e),
                )
            )
            Logger2.error("CyrirenSDK", "handleLaunchClub FlutterBackgroundService engine destroy error: $e")
        }
    }

    private fun closeVideoWindow(context: Context) {
        // The player window is released only while the club is running; otherwise nothing is done.
        if (!CyrirenSDK.isClubRunning(context)) {
            Log.d("CyrirenSDK", "closeVideoWindow club is not running")
            return
        }
        PlayerWindowManager.getInstance(applicationContext).releasePlayer()
    }

    private fun handleGameStart(
        context: Context,
        closePip: Boolean,
    ) {
        // Without closePip, game start leaves the video window open.
        if (closePip) {
            closeVideoWindow(context)
        }
    }

    private fun handleGameLogout(context: Context) {
        try {
            Log.e("CyrirenBGService", "handleGameLogout  ")
            // Caching an empty route clears the stored SNS info. initialRoute and UserManager are
            // left unchanged, so the next auth change is measured against the pre-logout route.
            SnsAuthHelper.cacheSnsInfo(context, "")
            TDMReportUtil.reportEvent3(
                "customPerf",
                mapOf(
                    "name" to "game_logout",
                    "openid" to UserManager.instance.openId
                )
            )
        } catch (e: Throwable) {
            Log.e("CyrirenBGService", "handleGameLogout stopSelf: e=$e")
        }
    }

    /**
     * Fetches config without forcing. On a non-empty result it pre-warms Flutter with one retry
     * allowed, optionally runs the download-speed test, and prefetches hotfix so files as a lobby
     * call. requestConfig invokes this callback before applyConfigFlags, so the flags from this
     * fetch are not yet stored while it runs.
     */
    private fun handleEnterGameLobby(
        context: Context,
        initialRoute: String,
    ) {
        requestConfig(object : ConfigCallback {
            override fun onResult(
                code: Int,
                config: Map<String, String>,
            ) {
                // An empty config, which includes failed fetches, skips pre-warming and
                // prefetching entirely.
                if (config.isEmpty()) return
                Logger2.info("CyrirenBGService", "handleEnterGameLobby get config code:$code")
                tryStartFlutter(context, initialRoute, true)
                config["test_download_speed"]?.let {
                    TestDownloadSpeed.testDownload(
                        context.applicationContext,
                        it
                    )
                }
                prefetchHotfixAppSo(applicationContext, true)
            }
        }, false)
    }

    private fun requestConfig(
        callback: ConfigCallback?,
        forceRequest: Boolean,
    ) {
        // isFirstTime is passed as true when "get_conf_ts" falls on today.
        var isFirstTime = false
        if (DateUtils.isToday(MMKVUtil.getLong("get_conf_ts"))) {
            isFirstTime = true
            Logger2.warn("CyrirenBGService", "not widget user or get Config today")
        }
        PBConfigMgr.instance.fetchConfig(
            ClientKVReq(),
            object : ConfigCallback {
                override fun onResult(
                    code: Int,
                    config: Map<String, String>,
                ) {
                    // The stamp is written only after a successful, non-empty fetch while no
                    // widget is installed.
                    if (code == 0 && config.isNotEmpty()) {
                        if (!AppWidgetHelper.hasAnyWidget(applicationContext)) {
                            MMKVUtil.putLong("get_conf_ts", System.currentTimeMillis())
                        }
                    }
                    // The caller's callback receives every result, including failures and empty
                    // configs, before the flags are applied.
                    callback?.onResult(code, config)
                    if (config.isEmpty()) return
                    Logger2.info("CyrirenBGService", "requestConfig get config code:$code forceRequest:$forceRequest")
                    applyConfigFlags(config)
                    Log.i("CyrirenBGService", "enableCrashSight is ${config["enableCrashSight"] == "true"} BuildConfig.NON_CRITICAL_MODE:${BuildConfig.REMOVE_NON_CRITICAL}")
                }
            },
            forceRequest,
            isFirstTime,
        )
    }

    /**
     * Gates run in order: an engine already exists or has been handled, then the interceptor's
     * canLaunch, then "pre_launch" (default false). A retry is queued only when isForRetryMessage
     * is true, and the old one is cancelled first. The flag is set before the engine is built, so
     * an exception during creation blocks later attempts as well.
     */
    private fun tryStartFlutter(
        context: Context,
        initialRoute: String,
        isForRetryMessage: Boolean,
    ) {
        Logger2.debug("CyrirenBGService", "try start flutter BackgroundService")
        try {
            if (flutterEngine != null || flutterPreHandled) {
                Logger2.debug("CyrirenBGService", "FlutterBackgroundService handleEnterGameLobby pre handle is in progress or has pre handle in current process")
                return
            }
            if (backgroundEngine?.canLaunch() != true) {
                handler.removeMessages(retryMessageWhat)
                Logger2.debug("CyrirenBGService", "FlutterBackgroundService flutter is not available isReTry:$isForRetryMessage")
                val reason = "flutter is not ready"
                val desc =
                    mutableMapOf(
                        "reason" to reason,
                        "is_reTry" to if (isForRetryMessage) "1" else "0",
                    )
                TDMReportUtil.reportEvent3("ei", mapOf("name" to "unable_prehandle_flutter", "desc" to desc.toString()))
                // 删除上个消息，发出新消息，延迟启动
                if (isForRetryMessage) {
                    val delayMs = PBConfigMgr.instance.optLong("retry_fs_delay", retryDelayMs)
                    val message = Message.obtain()
                    message.what = retryMessageWhat
                    message.obj = initialRoute
                    handler.sendMessageDelayed(message, delayMs)
                }
                return
            }
            if (!PBConfigMgr.instance.optBool("pre_launch", false)) {
                Logger2.debug("CyrirenBGService", "FlutterBackgroundService handleEnterGameLobby pre handle disable")
                return
            }
            Logger2.debug("CyrirenBGService", "start flutter BackgroundService ")
            handler.removeMessages(retryMessageWhat)
            flutterPreHandled = true
            // Slice mode takes precedence over the hotfix-so arguments; with neither flag set, the
            // default shell args from an empty intent are used.
            var flutterArgs = FlutterShellArgs.fromIntent(Intent())
            if (BuildConfig.ENABLE_SLICE_MODE) {
                flutterArgs = CyrirenUtil.createFlutterArgs(context, Intent(), BuildConfig.ENABLE_SLICE_MODE)
            } else if (BuildConfig.ENABLE_HOTFIX_APP_SO) {
                flutterArgs = HotfixAppSoMgr.prepareFlutterEngine(context, Intent())
            }
            val args = flutterArgs.toArray()
            flutterEngine = FlutterEngine(context, args)
            // The marker is appended with '&', for example "/home?openid=1" becomes
            // "/home?openid=1&startFlutterService=1".
            flutterEngine?.navigationChannel?.setInitialRoute("$initialRoute&startFlutterService=1")
            flutterEngine?.dartExecutor?.executeDartEntrypoint(
                DartExecutor.DartEntrypoint(FlutterInjector.instance().flutterLoader().findAppBundlePath(), "startFlutterService")
            )
            // The channel is registered after the entrypoint starts, on the same executor, so
            // Dart's notifyPreloadComplete reaches onPreloadCall.
            flutterEngine?.dartExecutor?.let {
                MethodChannel(
                    it,
                    "com.sns/pre_handle_flutter",
                ).setMethodCallHandler { call, result ->
                    onPreloadCall(this@CyrirenBGService, call, result)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger2.error("CyrirenBGService", "FlutterBackgroundService handleEnterGameLobby e=$e")
            TDMReportUtil.reportEvent3(
                "ei",
                mapOf("name" to "preHandle_lobby_event", "desc" to TDMReportUtil.getTruncatedStackTrace(e)),
            )
        }
    }

    /**
     * A URL containing '?' is left to Uri. Otherwise it needs "//" and splits everything after it
     * on '&' and '=', returning the first pair whose key matches exactly. A null URL, no "//", or
     * nothing after it gives null.
     */
    private fun parseQueryParam(
        urlStr: String?,
        key: String,
    ): String? {
        try {
            if (urlStr?.indexOf("?")?.let { it >= 0 } == true) {
                return Uri.parse(urlStr).getQueryParameter(key)
            }
            if (urlStr?.contains("=") == true) {
                // 无 "?" 时，从 "//" 开始按 & 和 = 拆分键值对
                val begin = urlStr?.indexOf("//")
                if (begin == null || begin < 0) {
                    return null
                }
                val kvPaires = urlStr?.subSequence(begin + 2, urlStr.length)
                if (kvPaires?.isEmpty() == true) {
                    return null
                }
                val kvs: List<String>? = kvPaires?.split("&")
                Logger2.debug("CyrirenBGService", "kvPaires:$kvs")
                kvs?.forEach {
                    val pair = it.split("=")
                    if (pair[0] == key) {
                        return pair[1]
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger2.exception("CyrirenBGService", "", e)
        }
        return null
    }

    /**
     * Answers isEnabled across the binder from CyrirenUtil.enabledValue; this is the object every
     * onBind returns.
     */
    class LocalBinder : CyrirenSdk.Stub() {
        override fun isEnabled(): Boolean {
            return CyrirenUtil.enabledValue
        }
    }
}
