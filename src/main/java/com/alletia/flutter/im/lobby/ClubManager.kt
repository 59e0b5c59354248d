/*
 * Runs the work that follows entering the game lobby. It records auth info changes, fetches remote
 * config, saves a few of its flags, may prefetch a hotfix patch, and may pre-launch a headless
 * Flutter engine. onLobbyEnter calls checkAuthInfoChange, optionally waits for remote resources,
 * then calls handleEnterGameLobby. That requests config, and its callback calls startPreHandle and
 * prefetchHotfixAppSo. The instance shares flutterEngine, preHandleStarted and a main-looper
 * handler that holds at most one delayed retry. The engine is torn down either when Dart calls
 * notifyPreloadComplete or when destroyPreHandleEngine is called.
 */
package com.alletia.flutter.im.lobby

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.format.DateUtils
import com.alletia.common.log.AppLog
import com.alletia.flutter.engine.AssetsInfo
import com.alletia.flutter.engine.ConchDownloader
import com.alletia.flutter.engine.EngineResMgr
import com.alletia.flutter.engine.ResLoadCallback
import com.alletia.flutter.hotfix.libapp.HotfixAppSoManager
import com.alletia.flutter.ids.BuildConfig
import com.alletia.flutter.ids.CyrirenBGService
import com.alletia.flutter.launch.BaseInterceptor
import com.alletia.flutter.support.SnsAuthHelper
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.utils.CyrirenUtil
import com.alletia.cyriren.utils.MmkvUtil
import com.alletia.cyriren.utils.UserManager
import com.alletia.cyriren.utils.config.ConfigCallback
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.config.PBConfigProtocol
import com.alletia.cyriren.utils.report.TDMReportUtil
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ClubManager(
    context: Context, private val interceptor: BaseInterceptor?
) {
    companion object {
        private const val TAG = "GameLobbyEventProcessor"
        /**
         * Used as the retry delay, 5000 ms, when the config key retry_fs_delay is absent.
         */
        private const val RETRY_DELAY_MS = 5 * 1000L
        /**
         * Message code for the single delayed retry of startPreHandle; removeMessages on this code
         * cancels any pending retry.
         */
        private const val MSG_RETRY = 1001
    }

    private val appContext = context
    /**
     * Non-null only while a pre-launched engine is alive; it is set to null after either teardown
     * path destroys it.
     */
    private var flutterEngine: FlutterEngine? = null
    /**
     * Set to true when an engine launch begins and also by destroyPreHandleEngine, and nothing
     * here resets it, so each instance attempts the pre-launch at most once.
     */
    private var preHandleStarted = false

    /**
     * Bound to the main looper, so retries run on the main thread, the same thread that creates
     * the engine the first time.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val url = msg.obj
            // If the url stored in msg.obj was null, the is String check fails and the retry is
            // silently dropped.
            if (msg.what == MSG_RETRY && url is String) {
                AppLog.debug(
                    TAG,
                    "tryStartFlutterBGService When 15s time is up"
                )
                // Passes isReTry false, so a retried attempt that still cannot launch does not
                // schedule another one, giving at most one retry per lobby entry.
                startPreHandle(appContext, url as String, false)
            }
        }
    }

    private fun applyConfigFlags(data: Map<String, String>) {
        // An empty map returns before any write, so previously stored flag values survive a failed
        // or empty config fetch.
        if((data.isEmpty())) {
            return
        }
        applyConfigFlag("cyriren_library_injector", data)
        applyConfigFlag("req_cfg_first", data)
        applyConfigFlag("report_installed_widget", data)
    }

    /**
     * Continues only when config data is non-empty; the result code is not checked, so a non-zero
     * code with data still proceeds.
     */
    private fun handleEnterGameLobby(context: Context, url: String) {
        requestConfig(object : ConfigCallback {
            override fun onResult(
                code: Int,
                data: Map<String, String>
            ) {
                if (data.isEmpty()) {
                    return
                }
                AppLog.info(
                    TAG,
                    (("handleEnterGameLobby get config code:" + code))
                )
                // The first attempt passes isReTry true, which allows one delayed retry if the
                // interceptor is not ready yet.
                startPreHandle(context, url,true)
                prefetchHotfixAppSo(context, true)

            }
        })
    }

    /**
     * Both parameters are optional; checkAuthInfoChange calls this with no callback and only a
     * force flag.
     */
    private fun requestConfig(callback: ConfigCallback? = null, forceRequest: Boolean = false) {
        var getConfigOnceDay =
            PBConfigMgr.getInstance().getBoolean(
                "req_cfg_once_one_day",
        false
        )
        // The once-per-day mode applies only when its switch is on and the last successful fetch
        // timestamp falls on the current day; otherwise the flag is false.
        if (getConfigOnceDay && DateUtils.isToday(MmkvUtil.getLong("get_conf_ts"))) {
            AppLog.warn(
                TAG,
                "get Config today"
            )
            getConfigOnceDay = true
        } else {
            getConfigOnceDay = false
        }
        // The computed once-a-day flag and forceRequest are handed to fetchConfig, which decides
        // what to do with them.
        PBConfigMgr.getInstance().fetchConfig(
            PBConfigProtocol.ClientKVReq(),
            object : ConfigCallback {
                override fun onResult(code: Int, data: Map<String, String>) {
                    if (code == 0) {
                        // The timestamp is saved only on code 0, so a failed fetch does not count
                        // as today's fetch.
                        MmkvUtil.putLong("get_conf_ts", System.currentTimeMillis())
                    }
                    // The caller's callback runs before the empty check and before
                    // applyConfigFlags, so in the lobby flow startPreHandle runs before the new
                    // flags are stored.
                    callback?.onResult(code, data)
                    if (data.isEmpty()) {
                        return
                    }
                    AppLog.info(
                        TAG,
                        ("requestConfig get config code:" + code + " forceRequest:" + forceRequest)
                    )
                    applyConfigFlags(data)
                }
            }, forceRequest, getConfigOnceDay
        )
    }

    private fun applyConfigFlag(key: String, data: Map<String, String>) {
        // A flag is true only for the exact strings "1" or "true". For example, "TRUE", "yes" or a
        // missing key all store false.
        MmkvUtil.putBoolean(key, (data[key] == "1" || data[key] == "true"))
    }

    /**
     * The guards run in a fixed order: an engine already exists or was already started, the
     * interceptor cannot launch, pre_launch is off. Only after all three pass does launch begin.
     */
    private fun startPreHandle(context: Context, url: String?, isReTry: Boolean) {
        AppLog.debug(
            TAG,
            "try start flutter BackgroundService"
        )
        try {
            // This also returns after a previous engine was destroyed, because preHandleStarted
            // stays true.
            if ((flutterEngine != null || preHandleStarted)) {
                AppLog.debug(
                    TAG,
                    "FlutterBackgroundService handleEnterGameLobby pre handle is in progress or has pre handle in current process"
                )
                return
            }
            if ((interceptor == null || !interceptor.canLaunch())) {
                // Clearing before rescheduling keeps at most one retry message queued.
                handler.removeMessages(MSG_RETRY)
                AppLog.debug(
                    TAG,
                    "FlutterBackgroundService flutter is not available isReTry:$isReTry"
                )
                val args: HashMap<String, String> =
                    object : HashMap<String, String>() {
                        init {
                            put("reason", "flutter is not ready")
                            put("is_reTry", if (isReTry) "1" else "0")
                        }
                    }
                TDMReportUtil.reportEvent3(
                    "ei",
                    object : HashMap<String, String>() {
                        init {
                            put("name", "unable_prehandle_flutter")
                            put("desc", args.toString())
                        }
                    }
                )
                // Only first attempts reschedule. The delay comes from config key retry_fs_delay,
                // defaulting to RETRY_DELAY_MS, so without config the retry fires 5000 ms later.
                if (isReTry) {
                    val retryDelay =
                        PBConfigMgr.getInstance()
                            .getLong(
                                "retry_fs_delay",
                                RETRY_DELAY_MS
                            )
                    val msg = Message.obtain()
                    msg.what = MSG_RETRY
                    msg.obj = url
                    handler.sendMessageDelayed(msg, retryDelay)
                }
                return
            }
            if (!PBConfigMgr.getInstance()
                    .getBoolean(
                        "pre_launch",
                        false
                    )
            ) {
                AppLog.debug(
                    TAG,
                    "FlutterBackgroundService handleEnterGameLobby pre handle disable"
                )
                return
            }
            AppLog.debug(
                TAG,
                "start flutter BackgroundService "
            )


            // From here on the attempt is committed: pending retries are dropped and the started
            // flag is set before the engine is built. If construction throws, the outer catch
            // reports it and the flag stays true.
            handler.removeMessages(MSG_RETRY)
            preHandleStarted = true
            // Starts from default shell args. Slice mode takes precedence over hotfix-app-so when
            // both build flags are on.
            var config = FlutterShellArgs.fromIntent(Intent())
            if (BuildConfig.ENABLE_SLICE_MODE) {
                config =
                    CyrirenUtil.createFlutterLaunchConfig(
                            context,
                            Intent(),
                            BuildConfig.ENABLE_SLICE_MODE
                        )
            } else if (BuildConfig.ENABLE_HOTFIX_APP_SO) {
                config = HotfixAppSoManager
                    .prepareEngineLaunch(context, Intent())
            }
            val dartEntrypointArgs: Array<String> =
                config.toArray()
            flutterEngine = FlutterEngine(context, dartEntrypointArgs)
            // The marker is appended with "&", so a url "page?a=1" becomes the route
            // "page?a=1&startFlutterService=1".
            flutterEngine!!.navigationChannel.setInitialRoute("$url&startFlutterService=1")
            val dartExecutor: DartExecutor =
                flutterEngine!!.dartExecutor
            val bundlePath: String =
                FlutterInjector.instance().flutterLoader().findAppBundlePath()
            // Runs the Dart function startFlutterService from the app bundle rather than the
            // default main entry point.
            dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint(
                    bundlePath,
                    "startFlutterService"
                )
            )

            // 预加载完成的消息
            val channel: MethodChannel =
                MethodChannel(flutterEngine!!.dartExecutor, "com.sns/pre_handle_flutter")
            // Dart signals the end of preloading over this channel. Only notifyPreloadComplete is
            // acted on, and its handler runs on the platform (main) thread.
            channel.setMethodCallHandler(
                object : MethodChannel.MethodCallHandler {
                    override fun onMethodCall(
                        call: MethodCall,
                        result: MethodChannel.Result
                    ) {
                        if ("notifyPreloadComplete" == call.method) {
                            AppLog.debug(
                                TAG,
                                "FlutterBackgroundService" + (" handleEnterGameLobby method=" + call.method + " arguments=" + call.arguments)
                            )
                            try {
                                // The engine is destroyed and cleared here, but preHandleStarted
                                // stays true, so no second pre-launch follows in this instance.
                                if (flutterEngine != null) {
                                    val start = System.currentTimeMillis()
                                    flutterEngine!!.destroy()
                                    flutterEngine = null
                                    // The destroy-duration event is reported at most once per
                                    // calendar day, tracked by the stored
                                    // preHandle_flutter_destroy_time timestamp.
                                    if (!DateUtils.isToday(
                                            MmkvUtil.getLong("preHandle_flutter_destroy_time")
                                        )
                                    ) {
                                        TDMReportUtil.reportEvent3(
                                            "ei",
                                            object : HashMap<String, String>() {
                                                init {
                                                    put(
                                                        "name",
                                                        "preHandle_flutter_destroy"
                                                    )
                                                    put(
                                                        "duration",
                                                        System.currentTimeMillis().minus(start)
                                                            .toString()
                                                    )
                                                }
                                            }
                                        )
                                        MmkvUtil.putLong(
                                            "preHandle_flutter_destroy_time",
                                            System.currentTimeMillis()
                                        )
                                    }
                                }
                            } catch (e: Throwable) {
                                // A failing destroy is only reported. flutterEngine may then still
                                // hold the engine, which destroyPreHandleEngine would try to
                                // destroy again.
                                TDMReportUtil.reportEvent3(
                                    "ei",
                                    object : HashMap<String, String>() {
                                        init {
                                            put("name", "preHandle_flutter_destroy_exception")
                                            put(
                                                "desc",
                                                TDMReportUtil.getTruncatedStackTrace(
                                                    e
                                                )
                                            )
                                        }
                                    }
                                )
                            }
                        }
                    }
                })
        } catch (e: Throwable) {
            // Any failure during pre-launch is logged and reported as preHandle_lobby_event
            // instead of propagating to the lobby entry path.
            e.printStackTrace()
            AppLog.error(
                TAG,
                "FlutterBackgroundService handleEnterGameLobby e=$e"
            )
            TDMReportUtil.reportEvent3(
                "ei",
                object : HashMap<String, String>() {
                    init {
                        put("name", "preHandle_lobby_event")
                        put(
                            "desc",
                            TDMReportUtil.getTruncatedStackTrace(
                                e
                            )
                        )
                    }
                }
            )
        }
    }

    /**
     * Returns whether the user info differs from oldInfo. Either way it loads userInfo into
     * UserManager and caches it through SnsAuthHelper.
     */
    fun checkAuthInfoChange(oldInfo: String, userInfo: String, action: String): Boolean {
        // The comparison is taken before initFromUrl replaces the current user state.
        val changed = UserManager.getInstance()
            .isUserInfoChanged(oldInfo, userInfo)
        UserManager.getInstance()
            .initFromUrl(userInfo)

        AppLog.debug(
            TAG,
            "checkAndUpdateAuthInfoChange" + (" action:" + action + " isChange:" + changed + " openid:" + UserManager.getInstance()
                .getOpenId() + " region:" + UserManager.getInstance()
                .accountRegion + " lang:" + UserManager.getInstance()
                .lang + " partition:" + UserManager.getInstance()
                .partition)
        )


        SnsAuthHelper.cacheSnsInfo(appContext, userInfo)
        AppLog.debug(
            TAG,
            "checkAndUpdateAuthInfoChange after saveGameInfo " + SnsAuthHelper.getCachedSnsInfo()
        )
        if (changed) {
            try {
                val isFromLaunchClub: Boolean = "enter_game_lobby" == action
                // Config is refreshed here only for actions other than enter_game_lobby, and only
                // when an old value existed. The lobby path requests config later through
                // handleEnterGameLobby. force_req_config defaults to true.
                if (!isFromLaunchClub && oldInfo.isNotEmpty()) {
                    requestConfig(
                        forceRequest = PBConfigMgr.getInstance()
                            .getBoolean("force_req_config", true)
                    )
                }
                if (PBConfigMgr.getInstance()
                        .getBoolean("report_auth_change", false)
                ) {
                    TDMReportUtil.reportEvent3(
                        "ei",
                        object : HashMap<String, String>() {
                            init {
                                put("name", "auth_change")
                                put("scence", action)
                                // The code is "1" when there was previous auth info and "0" for a
                                // first-time value.
                                put("code", (if (oldInfo.isNotEmpty()) "1" else "0"))
                            }
                        }
                    )
                }
            } catch (e: Throwable) {
                // A failure while refreshing or reporting is logged only; the computed change
                // result is still returned.
                e.printStackTrace()
                AppLog.logThrowable(
                    TAG,
                    "",
                    e
                )
            }
        }
        return changed
    }

    /**
     * The hotfix patch is downloaded only when hotfix is enabled and the switches allow it.
     * providerLobby true means the call comes from the lobby flow, where the prefetch switch also
     * applies.
     */
    fun prefetchHotfixAppSo(context: Context, providerLobby: Boolean) {
        AppLog.debug(
            TAG,
            "enableHotfixAppSo:" + HotfixAppSoManager.isHotfixEnabled()
        )
        if (!HotfixAppSoManager.isHotfixEnabled()) {
            return
        }
        val prefetchSwitch =
            PBConfigMgr.getInstance().getBoolean(
                "hotfix_app_so_prefetch_switch",
                true
            )
        val prefetchOnlyClubUser =
            PBConfigMgr.getInstance().getBoolean(
                "hotfix_app_so_prefetch_onlyfor_club_user",
                true
            )
        var launchClub: Boolean =
            MmkvUtil.getBoolean("hasLaunchClub", false)
        AppLog.debug(
            TAG,
            "prefetchSwitch:" + prefetchSwitch + " prefetchOnlyClubUser:" + prefetchOnlyClubUser + " isClubUser:" + launchClub
        )
        // The prefetch switch is checked only for lobby-driven calls; a call with providerLobby
        // false skips it.
        if (providerLobby && !prefetchSwitch) {
            AppLog.debug(
                TAG,
                "ignore preDownload as prefetchSwitch is false"
            )
            return
        }
        // With both switches at their default true, the download happens only if hasLaunchClub is
        // stored as true. With the club-only switch off, every caller that gets this far
        // downloads.
        if (prefetchOnlyClubUser) {
            if (launchClub) {
                HotfixAppSoManager.downloadPatch(context, providerLobby)
            }
        } else {
            HotfixAppSoManager.downloadPatch(context, providerLobby)
        }
    }

    /**
     * Cancels only a pending retry; an engine that is already running is left alone.
     */
    fun cancelRetry() {
        handler.removeMessages(MSG_RETRY)
    }

    /**
     * Any exception, including a missing init_router extra failing the url!! check, is caught at
     * the end. When that happens, none of the later steps run.
     */
    fun onLobbyEnter(intent: Intent) {
        try {
            val url = intent.getStringExtra("init_router")
            val info = SnsAuthHelper.getCachedSnsInfo()
            // The game-launch broadcast is sent here only when auth info is unchanged. With
            // enter_lobby_refresh_widget on, the same broadcast is sent again below.
            if (!checkAuthInfoChange(
                    (info ?: ""), url!!,
                    "enter_game_lobby"
                )
            ) {
                AppWidgetHelper.sendGameLaunchBroadcast(appContext)
            }

            if (PBConfigMgr.getInstance().getBoolean(
                    "enter_lobby_refresh_widget",
                    false
                )
            ) {
                AppWidgetHelper.sendGameLaunchBroadcast(appContext)
            }
            ConchDownloader.init(appContext)
            ConchDownloader.getPatchInfo()

            WidgetReportHelper
                .reportInstalledWidgets(appContext)
            WidgetReportHelper
                .reportLaunchFromWidget(intent)
            // With local resources the flow continues at once. With remote resources it waits for
            // loadRes and continues only on code 0 with non-null assets.
            if (!EngineResMgr.isUseRemoteRes) {
                handleEnterGameLobby(appContext, url)
                return
            }
            CyrirenBGService.loadRes(appContext, object : ResLoadCallback {
                override fun onResult(code: Int, msg: String?, assetsInfo: AssetsInfo?) {
                    if (code == 0 && assetsInfo != null) {
                        handleEnterGameLobby(appContext, url)
                    } else {
                        // On failure no config request or pre-launch happens. The reported
                        // duration is measured from UserManager.updateTime.
                        TDMReportUtil.reportEvent3(
                            "ei",
                            object : HashMap<String, String>() {
                                init {
                                    put("name", "sdk_pre_init_failed")
                                    put(
                                        "duration",
                                        System.currentTimeMillis()
                                            .minus(
                                                UserManager.getInstance()
                                                    .updateTime
                                            ).toString()
                                    )
                                }
                            }
                        )
                        AppLog.error("CyrirenSDK", "preInit failed: $code $msg")
                    }
                }
            }, true)
        } catch (th: Throwable) {
            th.printStackTrace()
            AppLog.logThrowable(TAG, "", th)
        }
    }

    /**
     * Tears down any pre-launched engine and sets preHandleStarted, which blocks any later
     * startPreHandle in this instance, including a pending retry, since that is removed first.
     */
    fun destroyPreHandleEngine() {
        try {
            handler.removeMessages(MSG_RETRY)
            val start = System.currentTimeMillis()
            val engine = flutterEngine
            engine?.destroy()
            // flutterEngine is still non-null here even after destroy, so the event and log are
            // emitted only when an engine actually existed.
            if ((flutterEngine != null)) {
                TDMReportUtil.reportEvent3(
                    "ei",
                    object : HashMap<String, String>() {
                        init {
                            put("name", "launch_flutter_destroy")
                            put("duration", System.currentTimeMillis().minus(start).toString())
                        }
                    }
                )
                AppLog.info(
                    TAG,
                    ("FlutterBackgroundService" + (" launchCyrirenUI destroy pre handle engine cost:" + (System.currentTimeMillis() - start).toString()) + "ms")
                )
            }
            flutterEngine = null
            preHandleStarted = true
        } catch (th: Throwable) {
            // If destroy throws, flutterEngine is not cleared and preHandleStarted is not set by
            // this call. The reported duration is measured from UserManager.updateTime.
            TDMReportUtil.reportEvent3(
                "ei",
                object : HashMap<String, String>() {
                    init {
                        put("name", "flutter_destroy_exception")
                        put(
                            "duration",
                            (System.currentTimeMillis() - UserManager.getInstance()
                                .updateTime).toString()
                        )
                        put("desc", TDMReportUtil.getTruncatedStackTrace(th))
                    }
                }
            )
            AppLog.error("CyrirenSDK","handleLaunchClub FlutterBackgroundService engine destroy error: $th")
        }

    }

}
