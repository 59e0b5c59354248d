/*
 * Runs a background service that takes action intents and first offers each one to the launch
 * interceptor. When the interceptor does not take it, the intent goes to club launch, lobby entry,
 * launch reporting, auth refresh, game start, logout, video window close or widget pinning.
 * Android calls onCreate before onStartCommand, so the interceptor exists when each start command
 * builds a fresh ClubManager from it, and the handlers use that latest instance. Launching the
 * club reports a start event, loads remote resources when configured and then opens the Flutter
 * activity through CyrirenSDK. The companion offers bind and unbind helpers that only log their
 * errors, and the binder exposes just the test-mode flag.
 */
package com.alletia.flutter.ids

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Process
import android.util.Log
import com.google.gson.Gson
import com.alletia.common.log.AppLog
import com.alletia.flutter.CyrirenSDK
import com.alletia.flutter.engine.AssetsInfo
import com.alletia.flutter.engine.AssetsLoader
import com.alletia.flutter.engine.EngineResMgr
import com.alletia.flutter.engine.ResLoadCallback
import com.alletia.flutter.hotfix.libapp.HotfixAppSoManager
import com.alletia.flutter.hotfix.libapp.HotfixLibAppDownloader
import com.alletia.flutter.im.lobby.ClubManager
import com.alletia.flutter.im.lobby.GameWidgetInstallHelper
import com.alletia.flutter.launch.BaseInterceptor
import com.alletia.flutter.launch.DefaultInterceptor
import com.alletia.flutter.launch.DynamicSoInterceptor
import com.alletia.flutter.support.SnsAuthHelper
import com.alletia.flutter.player.window.PlayerWindowManager
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.appwidget.channel.RealConnectionMgr
import com.alletia.cyriren.appwidget.channel.ScreenStateReceiver
import com.alletia.cyriren.appwidget.util.UniversalWidgetDispatcher
import com.alletia.cyriren.utils.CyrirenUtil
import com.alletia.cyriren.utils.MmkvUtil
import com.alletia.cyriren.utils.UserManager
import com.alletia.cyriren.utils.WebViewPreloader
import com.alletia.cyriren.utils.report.TDMReportUtil

/**
 * Bound through ICyrirenService and started with action intents that handleCmd dispatches.
 */
class CyrirenBGService : Service() {
    /**
     * One binder instance is returned to every client in onBind.
     */
    private val binder = CyrirenBinder()
    /**
     * Chosen once in onCreate; handleCmd gives it the first chance at every intent, and each new
     * ClubManager is built with it.
     */
    private var launchController: BaseInterceptor? = null
    /**
     * Stays null until the first start command and is then replaced on every start command;
     * onDestroy cancels retries only on the latest instance.
     */
    private var clubManager: ClubManager? = null
    /**
     * Created at most once per service instance, only when WidgetConfigMgr.isWsEnabled() is true
     * at a start command, and unregistered in onDestroy.
     */
    private var screenStateReceiver: ScreenStateReceiver? = null

    override fun onBind(intent: Intent): IBinder {
        AppLog.info("CyrirenBGService", "onBind ")
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        AppLog.info("CyrirenBGService", "onUnbind ")
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true
    }

    /**
     * Both interceptors receive this service as their context; the ConchConfig flag is read each
     * time this runs, which happens once in onCreate.
     */
    private fun createSliceController(): BaseInterceptor {
        return if (ConchConfig.ENABLE_SLICE_MODE) {
            DynamicSoInterceptor(this)
        } else {
            DefaultInterceptor(this)
        }
    }

    override fun onCreate() {
        super.onCreate()
        launchController = createSliceController()
        // The non-null assertion holds because the line above just assigned it, and
        // onServiceCreate runs before any intent can reach handleIntent.
        launchController!!.onServiceCreate()
        // 初始化 WebView 预加载器
        WebViewPreloader.init(this)

    }

    override fun onDestroy() {
        super.onDestroy()
        // The safe call covers a service that was only bound and never started, so clubManager was
        // never created.
        clubManager?.cancelRetry()
        RealConnectionMgr.unregisterListener(applicationContext, screenStateReceiver)
        AppLog.info("CyrirenBGService", "onDestroy")
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        // Any failure while dispatching is logged and swallowed, so the receiver registration
        // below and the return value still happen.
        try {
            super.onStartCommand(intent, flags, startId)
            // A new ClubManager replaces the previous one on every start command, so the handlers
            // below use one built with the current launchController.
            clubManager = ClubManager(applicationContext, launchController)
            AppLog.info("CyrirenBGService", "onStartCommand")
            handleCmd(intent)
        } catch (e: Throwable) {
            AppLog.info("CyrirenBGService", "error: " + e)
            e.printStackTrace()
        }
        // Runs even when dispatch threw; the null check keeps repeated start commands from
        // registering a second receiver.
        if (screenStateReceiver == null && WidgetConfigMgr.isWsEnabled()) {
            screenStateReceiver = ScreenStateReceiver()
            RealConnectionMgr.registerListener(this, screenStateReceiver!!)
        }
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed until a new intent arrives.
        return START_NOT_STICKY
    }

    private fun handleCmd(intent: Intent?) {
        // A null intent is ignored, with no logging or dispatch.
        if (intent == null) return
        val cmd = intent.action
        AppLog.info("CyrirenBGService", "handleCmd cmd=$cmd")
        // A true result means the interceptor consumed the intent and no action below runs; a null
        // controller or a false result falls through to the action switch.
        if (launchController?.handleIntent(intent) == true) {
            Log.e("CyrirenBGService", "handleCmd is intercepted")
            return
        }
        // Most branches catch their own Throwable, so one failing action is logged there and never
        // reaches onStartCommand's handler; unknown actions do nothing.
        when (cmd) {
            "launch_club" -> try {
                val richInit = intent.getStringExtra("init_router")
                // If the dispatcher treats the intent as a widget install, the club is not
                // launched.
                if (UniversalWidgetDispatcher.interceptWidgetInstall(applicationContext, intent)) {
                    AppLog.debug("CyrirenBGService", "")
                    return
                }
                launchClub(applicationContext, richInit ?: "")
            } catch (e: Throwable) {
                AppLog.error("CyrirenBGService", "", e)
            }

            "enter_game_lobby" -> try {
                clubManager?.onLobbyEnter(intent)
            } catch (e: Throwable) {
                AppLog.error("CyrirenBGService", "", e)
            }

            "game_activity_lifecycle" -> try {
                GameLaunchEventReporter.reportLaunchEvent(applicationContext, intent)
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            "auth_info_change" -> try {
                val routerWithTicket = intent.getStringExtra("init_router")
                var openId: String? = SnsAuthHelper.getCachedSnsInfo()
                // A missing cached value becomes an empty openId, so checkAuthInfoChange gets an
                // empty string rather than null; without init_router nothing is checked at all.
                if (openId == null) {
                    openId = ""
                }
                if (routerWithTicket != null) {
                    clubManager?.checkAuthInfoChange(openId, routerWithTicket, "auth_info_change")
                }
            } catch (e: Throwable) {
                AppLog.error("CyrirenBGService", "", e)
            }

            "game_start" -> {
                // Reads a boolean from the same init_router key that other actions read as a
                // string; a missing extra means false.
                val closeWindow = intent.getBooleanExtra("init_router", false)
                handleGameStart(applicationContext, closeWindow)
                // Both download stops are MMKV flags: stopping resource download defaults to off,
                // while cancelling the hotfix library download defaults to on.
                if (MmkvUtil.getBoolean("stopDownloadWhenGameStart", false)) {
                    // 进游戏后停止资源下载
                    AssetsLoader.instance.stopDownloadOnGameStart()
                }
                if (MmkvUtil.getBoolean("stopDownloadAppSoWhenGameStart", true)) {
                    // 进游戏后中断下载
                    HotfixLibAppDownloader.getInstance().cancelDownload()
                }
                // The whole process is killed only when closeWindow is true and game_start_exit is
                // not turned off; by then the window was released and the downloads were stopped
                // above.
                if (closeWindow && MmkvUtil.getBoolean("game_start_exit", true)) {
                    // 进游戏杀进程
                    Process.killProcess(Process.myPid())
                }
            }

            "logout" -> handleGameLogout(applicationContext)
            "sns.action.CLOSE_PIP" -> {
                //关闭窗口模式
                closeVideoWindow(applicationContext)
            }

            "pin_widget_request" -> try {
                GameWidgetInstallHelper
                    .handleWidgetInstallIntent(applicationContext, intent)
            } catch (e: Throwable) {
                e.printStackTrace()
                AppLog.error("CyrirenBGService", "pin_widget_request", e)
            }

            else -> {}
        }
    }

    /**
     * Does nothing unless CyrirenSDK reports the club running, and then releases the shared player
     * using applicationContext rather than the passed context.
     */
    private fun closeVideoWindow(context: Context) {
        if (!CyrirenSDK.isClubRunning(context)) {
            Log.d("CyrirenSDK", "closeVideoWindow club is not running")
            return
        }
        PlayerWindowManager.getInstance(applicationContext).releasePlayer()
    }

    private fun handleGameStart(context: Context, closeWindow: Boolean) {
        if (closeWindow) {
            closeVideoWindow(context)
        }
    }

    /**
     * Clears the stored SNS info by saving an empty string, then reports game_logout with the
     * openid UserManager currently holds; any error is only logged.
     */
    private fun handleGameLogout(context: Context) {
        try {
            Log.e("CyrirenBGService", "handleGameLogout  ")
            SnsAuthHelper.saveSnsInfo(context, "")
            val params: MutableMap<String, String> = HashMap()
            params["name"] = "game_logout"
            params["openid"] = UserManager.getInstance().getOpenId()
            TDMReportUtil.reportEvent3("customPerf", params)
        } catch (e: Throwable) {
            Log.e("CyrirenBGService", "handleGameLogout stopSelf: e=$e")
        }
    }

    /**
     * The router is parsed into UserManager first, because the ticket flag, scene, path, openid
     * and timing in the start report all come from it.
     */
    private fun launchClub(context: Context, router: String?) {
        try {
            UserManager.getInstance().initFromUrl(router ?: "")
            val map = HashMap<String, String>()
            map["ticket"] = if (UserManager.getInstance().hasTicket) "1" else "0"
            map["game_scene"] = UserManager.getInstance().gameScene
            map["path"] = UserManager.getInstance().path

            val m1 = HashMap<String, String>()
            m1["name"] = "launch_sdk_start"
            m1["openid"] = UserManager.getInstance().getOpenId()
            m1["desc"] = Gson().toJsonTree(map).toString()
            // Duration is the milliseconds since UserManager's updateTime: an updateTime 1500 ms
            // before now gives "1500".
            m1["duration"] =
                (System.currentTimeMillis() - UserManager.getInstance().updateTime).toString()
            m1["type"] =
                if (UserManager.getInstance().usedCachedTicket) "1" else "0"
            TDMReportUtil.reportEvent3("ei", m1)
            // With remote resources, the activity starts only in the async callback and only on
            // code 0; any other code reports launch_sdk_failed and opens nothing. Without remote
            // resources, the activity starts at once with null assets info.
            if (EngineResMgr.isUseRemoteRes) {
                loadRes(context, object : ResLoadCallback {
                    override fun onResult(code: Int, msg: String?, info: AssetsInfo?) {
                        if (code == 0) {
                            clubManager?.destroyPreHandleEngine()
                            CyrirenSDK.startFlutterActivity(router ?: "", context, info)
                        } else {
                            val m1 = HashMap<String, String>()
                            m1["name"] = "launch_sdk_failed"
                            m1["duration"] =
                                (System.currentTimeMillis() - UserManager.getInstance().updateTime).toString()
                            TDMReportUtil.reportEvent3("ei", m1)
                            AppLog.warn("CyrirenSDK", "launchSdk failed: $code $msg")
                        }
                    }
                })
            } else {
                clubManager?.destroyPreHandleEngine()
                CyrirenSDK.startFlutterActivity(router ?: "", context, null)
            }

            // 首次启动 Club 标记
            MmkvUtil.putBoolean("hasLaunchClub", true)
            // These steps run right after loading is requested, not after it finishes, so
            // hasLaunchClub is set even if the remote load later fails.
            HotfixAppSoManager.checkPendingPatch()

            clubManager?.prefetchHotfixAppSo(applicationContext, false)
        } catch (e: Throwable) {
            // Only exceptions thrown synchronously land here; failures inside the load callback
            // are reported there instead.
            val m1 = HashMap<String, String>()
            m1["name"] = "launch_sdk_exception"
            m1["duration"] =
                (System.currentTimeMillis() - UserManager.getInstance().updateTime).toString()
            m1["desc"] = TDMReportUtil.getTruncatedStackTrace(e)
            TDMReportUtil.reportEvent3("ei", m1)
            Log.e("CyrirenSDK", "startActivity: e=$e")
        }
    }

    /**
     * Exposes only the test-mode flag to bound clients, and the internal constructor limits
     * creation to this module.
     */
    class CyrirenBinder internal constructor() : ICyrirenService.Stub() {
        override fun isDebugMode(): Boolean {
            return CyrirenUtil.isTestMode()
        }
    }

    companion object {
        /**
         * Binds by explicit class within the app's own package; BIND_AUTO_CREATE creates the
         * service if needed without calling onStartCommand, and failures are only logged.
         */
        fun bindCyrirenService(
            context: Context,
            connection: ServiceConnection
        ) {
            try {
                val intent =
                    Intent(context, CyrirenBGService::class.java)
                intent.setPackage(context.packageName)
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            } catch (e: Throwable) {
                Log.e("CyrirenBGService", "bindCyrirenService: e=$e")
            }
        }

        /**
         * Passes headless, which may be null, unchanged to EngineResMgr.loadResources and defaults
         * it to false.
         */
        fun loadRes(
            context: Context,
            resLoad: ResLoadCallback,
            headless: Boolean? = false
        ) {
            EngineResMgr.loadResources(context, resLoad, headless)
        }

        /**
         * Unbinding a connection that is not bound throws IllegalArgumentException; that error and
         * any other are only logged here.
         */
        fun unbindCyrirenService(
            context: Context,
            connection: ServiceConnection
        ) {
            try {
                context.unbindService(connection)
            } catch (e: Throwable) {
                Log.e(
                    "CyrirenBGService",
                    "unbindService: e=$e"
                )
            }
        }
    }
}
