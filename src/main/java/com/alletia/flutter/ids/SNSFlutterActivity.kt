/*
 * Hosts a Flutter screen and handles the native work around it: the launch route and timestamp,
 * the screen orientation policy, detecting whether a home-screen widget was added, and a string
 * command stream to Dart. onCreate reads the route and timestamp from the intent and may replace
 * the intent for deep links. It then registers the rotation and widget-add listeners and picks the
 * first orientation from the stored mode, forced-landscape routes or config. All orientation
 * changes go through requestedScreenOrientation, which can defer them through a main-looper
 * handler. The same handler polls the widget count while a widget is being added, and onPause and
 * onResume stop and restart that polling. Results and notch commands reach Dart only through
 * eventSink, which exists once Dart listens on the event channel.
 */
package com.alletia.flutter.ids

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.common.log.AppLog
import com.alletia.flutter.audio.AudioApiImpl
import com.alletia.flutter.im.ImmersiveHelper
import com.alletia.flutter.audio.AudioApiSetup
import com.alletia.flutter.audio.NativeApiImpl
import com.alletia.flutter.audio.NativeApiSetup
import com.alletia.flutter.hotfix.libapp.HotfixAppSoManager
import com.alletia.flutter.support.OverlayPermission
import com.alletia.flutter.support.PermissionHelper
import com.alletia.flutter.support.ScreenOrientationHelper
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.foreground_service.ServiceDelegate
import com.alletia.cyriren.utils.DeviceUtils
import com.alletia.cyriren.utils.CyrirenUtil
import com.alletia.cyriren.utils.MmkvUtil
import com.alletia.cyriren.utils.UserManager
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.report.TDMReportUtil
import app.msg.listener.ImAdvancedMsgListener
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import notch.screen.compat.core.util.NotchHelper
import java.util.Arrays

/**
 * Each lifecycle override calls super first, except finish, so the Flutter embedding keeps driving
 * the engine.
 */
class SNSFlutterActivity : FlutterActivity() {
    companion object {
        private const val TAG = "SNSFlutterActivity"
        /**
         * Boolean intent extra; when true, onCreate plays enter_anim and finish plays exit_anim.
         */
        const val KEY_IS_OVERRIDE_TRANSITION = "is_override_transition"

        /**
         * Handler message codes. For code 1, arg1 is the orientation to apply. For code 2, arg1 is
         * the attempt index and arg2 the maximum. Code 3 sets user confirmation in
         * AppWidgetHelper.
         */
        const val MSG_REQUESTED_ORIENTATION = 1
        const val CHECK_ADD_WIDGET_RESULT = 2
        const val CHECK_IS_SHOWING_CAW_DIALOG = 3
        const val INIT_ROUTE = "/"
        /**
         * Polling budgets for widget detection. With delayMillis at 100, the first check runs at
         * once and failure is reported at attempt 8, about 800 ms later, when pinning starts. When
         * polling restarts from onResume, failure comes at attempt 5, about 500 ms later.
         */
        const val CHECK_ADD_WIDGET_RESUL_COUNT = 8
        const val CHECK_ADD_WIDGET_RESUL_COUNT_WITHOUT_PAUSE = 5

        /**
         * Plain strings passed to eventSink.success; the Dart listener must compare against these
         * exact values.
         */
        const val NATIVE_CMD_NOTCH_ZERO = "cmd_notch_zero"
        const val NATIVE_CMD_EXIT = "cmd_exit"
        const val NATIVE_CMD_WIDGET_ADDING = "cmd_widget_adding"
        const val NATIVE_CMD_WIDGET_ADD_SUC = "cmd_widget_add_suc"
        const val NATIVE_CMD_WIDGET_ADD_FAIL = "cmd_widget_add_fail"

        private var delayMillis = 100L // 检测添加结果延迟间隔

        /**
         * Lives in the companion, so the last instance to run onCreate sets it for all instances.
         * It holds the encoded query from the "route" extra or from a path-less deep link.
         */
        var routeQuery: String? = ""
    }

    /**
     * Set by onListen and cleared by onCancel. It is null until Dart subscribes, so every send
     * uses ?. and any command issued before then is dropped.
     */
    var eventSink : EventChannel.EventSink? = null

    private var orientationLock = true
    private var autoRotateOn = false
    /**
     * True between onPause and onResume; widget polling messages that arrive while it is true end
     * the polling chain.
     */
    private var pause = false
    /**
     * True while a widget add is in progress. It is cleared by the add-state listener or by
     * notifyAddWidgetResult, and either one stops any queued poll.
     */
    private var pinningAppWidget = false
    /**
     * Widget count taken when the add state changes; a later count above it is treated as success.
     */
    private var pinnedWidgetCount = 0

    /**
     * savedOrientation and needRestoreOrientation work as a pair: rotateToPortraitForPinning sets
     * both and restoreOrientationAfterPinning consumes them once.
     */
    private var savedOrientation: Int = 0
    private var needRestoreOrientation = false

    var isAutoRotateOn: Boolean
        get() = autoRotateOn
        set(value) {
            autoRotateOn = value
        }

    var isPause: Boolean
        get() = pause
        set(value) {
            pause = value
        }

    var isPinningAppWidget: Boolean
        get() = pinningAppWidget
        set(value) {
            pinningAppWidget = value
        }

    /**
     * Bound to the main looper, so delayed orientation changes and polling run on the UI thread.
     * It is also passed to OrientationObserver, so settings callbacks arrive here.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_REQUESTED_ORIENTATION -> {
                    requestedOrientation = msg.arg1
                }
                // Polling example: the baseline is 2 widgets and getWidgetIds returns 3 at the
                // third check. That reports success and moves the baseline to 3. If the count
                // never rises, arg1 climbs until it equals arg2 and failure is reported.
                CHECK_ADD_WIDGET_RESULT -> {
                    val curCntTest = msg.arg1
                    val maxCntTest = msg.arg2

                    // When paused, or when pinning was cleared elsewhere, the message is dropped
                    // and the chain ends; onResume starts a new chain.
                    if (pinningAppWidget && !pause) {
                        val curIds = AppWidgetHelper.getWidgetIds()
                        val curCntReal = curIds.size
                        if (curCntReal > pinnedWidgetCount) {
                            notifyAddWidgetResult(true)
                            pinnedWidgetCount = curCntReal
                            return
                        }

                        if (curCntTest >= maxCntTest) {
                            notifyAddWidgetResult(false)
                            return
                        }

                        // The next attempt reuses the same maximum with arg1 one higher.
                        val msg = Message.obtain()
                        msg.what = CHECK_ADD_WIDGET_RESULT
                        msg.arg1 = curCntTest + 1
                        msg.arg2 = maxCntTest
                        sendMessageDelayed(msg, delayMillis)
                    }
                }
                // Posted 200 ms after onPause during pinning. It only fires if onResume or a final
                // add state has not removed it first, so brief pauses do not set confirmation.
                CHECK_IS_SHOWING_CAW_DIALOG -> {
                    AppWidgetHelper.setUserConfirm(true)
                }
            }
        }
    }

    /**
     * Defaults to true. While it is true, neither autoRotateListener nor onAutoRotateStateChange
     * releases the screen to FULL_SENSOR.
     */
    var isOrientationLock: Boolean
        get() = orientationLock
        set(lock) {
            if (orientationLock == lock) {
                return
            }
            orientationLock = lock
        }

    /**
     * When unlocked and a fixed orientation is requested, it waits until the device physically
     * reaches a matching rotation and then releases to FULL_SENSOR after 600 ms. For example, with
     * SENSOR_LANDSCAPE requested and rotation 90, the switch happens 600 ms later.
     */
    private val autoRotateListener: ScreenOrientationHelper.RotationListener =
        object : ScreenOrientationHelper.RotationListener {
        override fun onRotationChanged(rotation: Int) {
            val orientation = requestedOrientation
            AppLog.debug(
                "SNSFlutterActivity",
                "onChange isOrientationLock=$isOrientationLock requestedOrientation=$orientation orientation=$rotation"
            )
            // Nothing to do when FULL_SENSOR is already requested.
            if (!isOrientationLock && orientation != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
                var isLandscape = false
                var isPortrait = false
                // Rotation arrives in degrees; 90 or 270 counts as landscape, 0 or 180 as
                // portrait, and any other value as neither.
                if ((90 == rotation) || (270 == rotation)) {
                    isLandscape = true
                }
                if ((0 == rotation) || (180 == rotation)) {
                    isPortrait = true
                }

                if (isLandscape && (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)) {
                    requestedScreenOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, 600L
                    )
                }
                if (isPortrait && (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {
                    requestedScreenOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, 600L
                    )
                }
            }
        }
    }

    /**
     * Acts only when the system auto-rotate setting differs from the cached value. Turning it on
     * while unlocked releases to FULL_SENSOR. Turning it off pins the screen to the current
     * configuration's orientation, portrait or sensor landscape.
     */
    fun onAutoRotateStateChange() {
        val isAutoRotateOn: Boolean = ScreenOrientationHelper.isAutoRotateEnabled(this)
        AppLog.debug(
            "SNSFlutterActivity",
            "onAutoRotateStateChange isAutoRotateOn=$isAutoRotateOn this.isAutoRotateOn=$autoRotateOn "
                    + "isOrientationLock=$isOrientationLock curOri=$requestedOrientation}"
        )
        if (isAutoRotateOn != autoRotateOn) {
            // The cache is updated before requestedScreenOrientation runs, because that method
            // reads autoRotateOn to decide whether to collapse the request.
            autoRotateOn = isAutoRotateOn
            if (isAutoRotateOn && !isOrientationLock) {
                requestedScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
            }

            if (!isAutoRotateOn) {
                val configuration: Configuration = resources.configuration
                val ori = configuration.orientation
                if (Configuration.ORIENTATION_PORTRAIT == ori) {
                    requestedScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                } else {
                    requestedScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                }
            }
        }
    }

    /**
     * Watches only the accelerometer-rotation system setting. It is started in onResume and
     * stopped in onPause, and onRestart re-checks because changes made while stopped are not seen.
     */
    inner class OrientationObserver(context: Context, handler: Handler) :
        ContentObserver(handler) {
        private val contentResolver: ContentResolver = context.contentResolver

        fun startObserver() {
            // Registration errors are logged and swallowed, so the activity keeps running without
            // setting updates.
            try {
                contentResolver.registerContentObserver(
                    Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                    false,
                    this
                )
            } catch (throwable: Throwable) {
                Log.e(TAG, "startObserver $throwable")
            }
        }

        fun stopObserver() {
            try {
                contentResolver.unregisterContentObserver(this)
            } catch (throwable: Throwable) {
                Log.e(TAG, "stopObserver $throwable")
            }
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            onAutoRotateStateChange()
        }
    }

    /**
     * Created in onCreate. It stays null if onCreate throws earlier, and the ?. calls in onResume
     * and onPause then skip it.
     */
    private var orientationObserver: OrientationObserver? = null

    private var overrideTransition = false

    /**
     * Holds the onCreate start time until onDestroy overwrites it with the elapsed lifetime for
     * reporting.
     */
    private var createTimeMillis = 0L
    /**
     * Builds an intent for a new engine that starts at the given initial route.
     */
    private fun createRouteIntent(context: Context, query: String): Intent {
        val intent = NewEngineIntentBuilder(SNSFlutterActivity::class.java).initialRoute(query).build(context)
        return intent
    }

    /**
     * For example, "a=1" becomes "?a=1" and then "?a=1&ts=<now>". The same now is stored in
     * UserManager.updateTime, so later duration reports measure from here. If parsing throws, the
     * result is "?a=1" with no timestamp.
     */
    private fun buildRouteWithTimestamp(query: String): String {
        val routeQuery: String = "?$query"
        try {
            UserManager.instance.updateTime = System.currentTimeMillis()
            return Uri.parse(routeQuery).buildUpon()
                .appendQueryParameter("ts", UserManager.instance.updateTime.toString())
                .build()
                .toString()
        } catch (e: Throwable) {
            AppLog.error(TAG, "", e)
            return routeQuery
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            CyrirenUtil.setTestMode(true)
            val startTime = System.currentTimeMillis()
            ImmersiveHelper.enterImmersiveMode(this)
            Log.d(TAG, "fullScreen takes:" + (System.currentTimeMillis() - startTime))

            // Seeds the cache so onAutoRotateStateChange reacts only to real setting changes.
            isAutoRotateOn = ScreenOrientationHelper.isAutoRotateEnabled(this)
            val orientationObserverTemp = OrientationObserver(this, handler)

            this.orientationObserver = orientationObserverTemp
            // convert CyrirenUrl to route
            val originUri = intent.data
            // A "route" extra supplies the query and its ts parameter; a missing or non-numeric ts
            // falls back to 0.
            val routePath = intent.getStringExtra("route")
            if (!TextUtils.isEmpty(routePath)) {
                val uri = Uri.parse(routePath)
                routeQuery = uri.encodedQuery
                var tsString = uri.getQueryParameter("ts")
                UserManager.instance.updateTime = tsString?.toLongOrNull() ?: 0L
            }

            createTimeMillis = System.currentTimeMillis()
            Log.d(TAG, "parse time takes:" + (System.currentTimeMillis() - startTime))
            super.onCreate(savedInstanceState)
            // The remote "secure_screen" flag turns on FLAG_SECURE, which blocks screenshots and
            // display on non-secure screens.
            if (PBConfigMgr.instance.getBoolean("secure_screen", false)) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
            }
            Log.d(TAG, "onCreate takes:" + (System.currentTimeMillis() - startTime))
            overrideTransition = intent.getBooleanExtra(KEY_IS_OVERRIDE_TRANSITION, false)

            // Reports the time since updateTime, which was set from the route's ts or left from an
            // earlier screen.
            val paraMapCreate = HashMap<String, String>()
            paraMapCreate["name"] = "sns_on_create"
            paraMapCreate["duration"] =
                (System.currentTimeMillis() - UserManager.instance.updateTime).toString()
            TDMReportUtil.reportEvent3("ei", paraMapCreate)

            // A deep link with no path is treated as a route, and the intent is replaced with a
            // new-engine route intent. A deep link with a path keeps its intent, resets
            // updateTime, and gets a ts parameter when it already has a query.
            if (originUri != null) {
                if (TextUtils.isEmpty(originUri.path)) {
                    routeQuery = originUri.encodedQuery
                    // deep link without path: relaunch with the query as the initial route
                    val queryBuilder = originUri.query
                    if (!TextUtils.isEmpty(queryBuilder)) {
                        val url = buildRouteWithTimestamp(queryBuilder!!)
                        val routeIntent = createRouteIntent(applicationContext, url)
                        if (!TextUtils.isEmpty(url) && url.startsWith("/")) {
                            // 内部路由，使用自定义过渡动画
                            routeIntent.putExtra(KEY_IS_OVERRIDE_TRANSITION, true)
                        }
                        AppLog.debug(TAG, "after process route:$url")
                        setIntent(routeIntent)
                    }
                } else {
                    UserManager.instance.updateTime = System.currentTimeMillis()
                    if (!TextUtils.isEmpty(originUri.query)) {
                        intent.data =
                            originUri.buildUpon()
                                .appendQueryParameter("ts", System.currentTimeMillis().toString())
                                .build()
                    }
                }
            }

            if (overrideTransition) {
                overridePendingTransition(R.anim.enter_anim, 0)
            }

            // The IM listener is tagged with the current uid and disabled for this screen's
            // lifetime; onDestroy enables it again.
            ImAdvancedMsgListener.getInstance().setTag(UserManager.instance.uid)
            ImAdvancedMsgListener.getInstance().setEnabled(false)

            // Rotation and widget-add listeners are registered last, so a failure earlier in setup
            // leaves them unregistered.
            ScreenOrientationHelper.startListening(this, autoRotateListener)
            // 注册添加widget的回调
            AppWidgetHelper.setAddStateListener(widgetAddStateListener)
            Log.d(TAG, "setUid takes:" + (System.currentTimeMillis() - startTime))
        } catch (e: Throwable) {
            val paraMapCreateErr = HashMap<String, String>()
            paraMapCreateErr["name"] = "sns_on_create_err"
            paraMapCreateErr["duration"] =
                (System.currentTimeMillis() - UserManager.instance.updateTime).toString()
            paraMapCreateErr["desc"] = Arrays.toString(e.stackTrace)
            TDMReportUtil.reportEvent3("ei", paraMapCreateErr)
            Log.e(TAG, "onCreate: e=$e")
        }

        // Order of precedence: a stored lastShowMode of 0 or a forced route means landscape, a
        // stored 1 means portrait, and otherwise the default-portrait rule applies. When none of
        // these match, requestedOrientation is left as it was.
        val isFL = isForceLandscapeRoute()
        val isLastShowMode = MmkvUtil.getInt("lastShowMode", -1)
        AppLog.debug(
            TAG,
            "isForceLandscapeRoute = $isFL,isLastShowMode=$isLastShowMode"
        )
        if (isLastShowMode == 0 || isFL) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            return
        }

        if (isLastShowMode == 1) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            return
        }

        // 没有记录时，按手动设置或下发的配置判定是否默认竖屏（isDefaultPortrait）
        val isManualPortrait = MmkvUtil.getString("is_manual_default_portrait", "")
        // An empty manual value defers to the "switch_type_vertical_screen" config. Any non-empty
        // value decides on its own: "1" means portrait, and "0" means no change even when the
        // config is true.
        val isDefaultPortrait =
            if (isManualPortrait.isNullOrEmpty()) PBConfigMgr.instance.getBoolean(
                "switch_type_vertical_screen",
                false
            ) else {
                isManualPortrait == "1"
            }
        if (isDefaultPortrait) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        AppLog.debug(
            TAG,
            "isDefaultPortrait=$isDefaultPortrait, isManualPortrait=$isManualPortrait，requestedOrientation =$requestedOrientation"
        )
    }

    override fun onStart() {
        super.onStart()
        TDMReportUtil.onStart2()
    }

    override fun onRestart() {
        super.onRestart()
        onAutoRotateStateChange()
    }

    /**
     * Starts from an empty Intent, so the launch intent's extras never become shell args. When
     * both switches are on, slice mode takes precedence over the hotfix .so.
     */
    override fun getFlutterShellArgs(): FlutterShellArgs {
        var args = FlutterShellArgs.fromIntent(Intent())

        if (ConchConfig.ENABLE_SLICE_MODE) {
            args = CyrirenUtil.createFlutterLaunchConfig(
                context,
                Intent(),
                ConchConfig.ENABLE_SLICE_MODE
            )
        } else if (ConchConfig.ENABLE_HOTFIX_APP_SO) {
            args = HotfixAppSoManager.prepareEngineLaunch(context, Intent())
        }

        return args
    }

    /**
     * Attaches the native and audio API handlers and the command event channel to this engine's
     * messenger. A failure is logged, and the engine runs without the handlers registered after
     * it.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        try {
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                "cyriren.flutter/native_video_feed_publish"
            )
            NativeApiSetup.setUp(
                flutterEngine.dartExecutor.binaryMessenger,
                NativeApiImpl(this)
            )

            AudioApiSetup.setUp(
                flutterEngine.dartExecutor.binaryMessenger,
                AudioApiImpl(this)
            )


            EventChannel(
                flutterEngine.dartExecutor,
                "com.sns/send_cmd_to_flutter"
            ).setStreamHandler(
                object : EventChannel.StreamHandler {
                    // Sends the notch command here because anything sent before a listener exists
                    // is lost.
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                        this@SNSFlutterActivity.eventSink = events

                        AppLog.info(
                            TAG,
                            "native cmd channel: onListen, eventSink not null ${eventSink != null}"
                        )
                        notifyNotchSizeIfNeeded()
                    }

                    override fun onCancel(arguments: Any?) {
                        this@SNSFlutterActivity.eventSink = null
                        AppLog.info(TAG, "native cmd channel: onCancel")
                    }
                }
            )
        } catch (e: Throwable) {
            Log.e(TAG, "configureFlutterEngine $e")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reports success only when overlay drawing is allowed on return; a refusal sends no
        // event.
        if (requestCode == 1001) {
            try {
                if (OverlayPermission.canDrawOverlays(this)) {
                    TDMReportUtil.reportEvent3(
                        "ei",
                        mapOf("name" to "request_overlay_permission_success")
                    )
                }
            } catch (e: Throwable) {
                Log.e(TAG, "onActivityResult $e")
            }
        }
    }

    /**
     * Replaces the stored intent so later getIntent calls see the newest launch.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        try {
            setIntent(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "onNewIntent: e=$e")
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning from a pause restores any orientation changed for pinning and restarts polling
        // with the shorter budget. The posted poll runs after this method returns, when pause is
        // already false.
        if (pause) {
            restoreOrientationAfterPinning()

            if (pinningAppWidget) {
                sendAddingWidgetMessage(CHECK_ADD_WIDGET_RESUL_COUNT_WITHOUT_PAUSE)
            }
        }

        // Cancels the pending confirmation, so a pause shorter than 200 ms does not count.
        handler.removeMessages(CHECK_IS_SHOWING_CAW_DIALOG)
        pause = false
        val observerTemp = orientationObserver
        observerTemp?.startObserver()
        TDMReportUtil.onResume2()
        ScreenOrientationHelper.enableListener()
    }

    override fun onPause() {
        super.onPause()
        pause = true

        // During pinning, polling stops while paused, confirmation is set if the pause lasts 200
        // ms, and some devices are turned to portrait.
        if (pinningAppWidget) {
            handler.removeMessages(CHECK_ADD_WIDGET_RESULT)
            handler.sendEmptyMessageDelayed(CHECK_IS_SHOWING_CAW_DIALOG, 200)
            rotateToPortraitForPinning()
        }
        val observerTemp = orientationObserver
        observerTemp?.stopObserver()
        TDMReportUtil.onPause2()

        ScreenOrientationHelper.disableListener()
    }

    override fun onStop() {
        super.onStop()

    }

    /**
     * Resets shared helper state and clears every pending handler message, so no delayed
     * orientation change or poll reaches the destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        CyrirenUtil.setTestMode(false)
        AppWidgetHelper.setUserConfirm(false)
        pause = false
        try {
            // 解除Widget添加监听
            AppWidgetHelper.setAddStateListener(null)
            AppWidgetHelper.setPinningAppWidget(false)
            handler.removeCallbacksAndMessages(null)

            // Turns the stored start time into the activity's lifetime in milliseconds.
            createTimeMillis = System.currentTimeMillis() - createTimeMillis
            val paraMapOnDestroy = HashMap<String, String>()
            paraMapOnDestroy["name"] = "sns_activity"
            paraMapOnDestroy["duration"] = createTimeMillis.toString()
            paraMapOnDestroy["scence"] = UserManager.instance.gameScene
            TDMReportUtil.reportEvent3("pi", paraMapOnDestroy)
            TDMReportUtil.onDestroy2()
            ImAdvancedMsgListener.getInstance().setEnabled(true)
            ServiceDelegate.stopService(this)
            ScreenOrientationHelper.release()

            HotfixAppSoManager.onDownloadFinished(true, "")
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        Log.d(TAG, "onDestroy proc will exit " + 11)
    }

    override fun finish() {
        super.finish()
        // Applies the exit animation right after super.finish, which is when the platform takes
        // pending transitions into account.
        if (overrideTransition) {
            overridePendingTransition(0, R.anim.exit_anim)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-enters immersive mode whenever focus returns, because system bars can reappear after
        // dialogs or other windows.
        if (hasFocus) {
            ImmersiveHelper.enterImmersiveMode(this)
            Log.d(TAG, "onWindowFocusChanged")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.dispatchPermissionResult(requestCode, permissions.requireNoNulls(), grantResults)
    }

    /**
     * With auto-rotate off, every request collapses to PORTRAIT or SENSOR_LANDSCAPE. PORTRAIT
     * stays PORTRAIT, FULL_SENSOR becomes PORTRAIT only when portrait is currently requested, and
     * everything else becomes SENSOR_LANDSCAPE. Any pending delayed request is cancelled, so the
     * latest call wins.
     */
    fun requestedScreenOrientation(ori: Int, delay: Long = 0) {
        var ori = ori
        if (!autoRotateOn) {
            if ((ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == ori) || (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        && (ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR == ori))
            ) {
                ori = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                ori = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
        handler.removeMessages(MSG_REQUESTED_ORIENTATION)
        if (delay <= 0) {
            requestedOrientation = ori
        } else {
            val msg = Message.obtain()
            msg.what = MSG_REQUESTED_ORIENTATION
            msg.arg1 = ori
            handler.sendMessageDelayed(msg, delay)
        }
    }

    /**
     * The checks run in order. If orientation is unsupported, the result is true. If the
     * except-main-page flag is on (its default), every path other than "", "/" or "/main" is
     * forced; for example "/main" gives false. Otherwise the path is looked up in a JSON array
     * from "force_ls_routes", or in the built-in list when that string is empty. Malformed JSON or
     * any exception gives false.
     */
    private fun isForceLandscapeRoute(): Boolean {
        try {
            if (!PBConfigMgr.instance.getBoolean(
                    "isSupportOrientation",
                    true
                )
            ) {
                return true
            }

            if (PBConfigMgr.instance.getBoolean(
                    "force_ls_except_main_page",
                    true
                )
            ) {
                val path = UserManager.instance.path
                return !(path == "" || path == "/" || path == "/main")
            }

            var gson: List<String> = listOf(
                "/cert_author_main_page",
                "/cert_process_page",
                "/cert_author_level_page",
                "/cert_author_level_page",
                "/add_widget_guide"
            )
            val routeString = PBConfigMgr.instance.getString(
                "force_ls_routes",
                ""
            )
            if (routeString.isNotEmpty()) {
                val listType = object : TypeToken<List<String>>() {}.type
                gson = Gson().fromJson(routeString, listType)
            }
            return (gson.contains(UserManager.instance.path))
        } catch (e: Throwable) {
            AppLog.error(TAG, "isForceLandscapeRoute", e)
        }

        return false
    }

    private fun restoreOrientationAfterPinning() {
        AppLog.debug(
            TAG,
            "restoreScreenOriForPinningWidget needRestoreTempScreenOri:$needRestoreOrientation"
        )
        // Restores at most once per pinning pause, because the flag is cleared after use.
        if (!needRestoreOrientation) return
        requestedScreenOrientation(savedOrientation)
        needRestoreOrientation = false
    }

    private fun rotateToPortraitForPinning() {
        // Saves the current request so onResume can put it back, and only on devices that
        // DeviceUtils marks as needing it.
        if (DeviceUtils.isNeedRotateToPortrait(this)) {
            AppLog.debug(TAG, "rotateToPortraitForPinningWidget")
            savedOrientation = requestedOrientation
            requestedScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            needRestoreOrientation = true
        }
    }

    private val widgetAddStateListener: AppWidgetHelper.AddStateListener =
        object : AppWidgetHelper.AddStateListener {
            override fun onAddStateChanged(state: AppWidgetHelper.AddState) {
                // Any state other than ADDING ends pinning. The baseline count is refreshed on
                // every state change.
                pinningAppWidget = (state == AppWidgetHelper.AddState.ADDING)
                pinnedWidgetCount = AppWidgetHelper.getWidgetIds().size
                if (pinningAppWidget) {
                    // Starts the 8-attempt budget and tells Dart an add is in progress.
                    sendAddingWidgetMessage(CHECK_ADD_WIDGET_RESUL_COUNT)
                } else {
                    // Forwards the final state to Dart and cancels both confirmation and polling
                    // messages.
                    eventSink?.success(if (state == AppWidgetHelper.AddState.ADD_SUC)
                        NATIVE_CMD_WIDGET_ADD_SUC else NATIVE_CMD_WIDGET_ADD_FAIL)
                    handler.removeMessages(CHECK_IS_SHOWING_CAW_DIALOG)
                    handler.removeMessages(CHECK_ADD_WIDGET_RESULT)
                }
            }
        }

    private fun sendAddingWidgetMessage(count: Int) {
        eventSink?.success(NATIVE_CMD_WIDGET_ADDING)

        // Attempt 0 is posted without delay, so the first count check runs on the next main-looper
        // turn.
        val msg = Message.obtain()
        msg.what = CHECK_ADD_WIDGET_RESULT
        msg.arg1 = 0
        msg.arg2 = count
        handler.sendMessage(msg)
    }

    private fun notifyAddWidgetResult(result: Boolean) {
        // Clearing the flag first makes any poll already queued drop out of the handler.
        pinningAppWidget = false
        AppWidgetHelper.notifyAddResult(
            this, result,
            AppWidgetHelper.NotifyAddResultFrom.TIMER_CHECK
        )
    }

    /**
     * A stored value of MIN_VALUE means the offset was never measured, so it is measured after
     * layout. A positive stored value sends the notch command at once, and zero or a negative
     * value sends nothing. It also does nothing when the activity is finishing or destroyed or
     * there is no notch.
     */
    private fun notifyNotchSizeIfNeeded() {
        try {
            if (this.isFinishing ) return
            if (this.isDestroyed) return

            val notchSize = NotchHelper.instance.getNotchSize(this)
            if (notchSize <= 0) return


            val realDisplayCoordinateValue = MmkvUtil.getInt(
                "realDisplayCoordinateValue",
                Integer.MIN_VALUE
            )

            if(realDisplayCoordinateValue == Integer.MIN_VALUE) {
                // Posting to the content view delays the measurement until after layout, when its
                // on-screen position is valid.
                findViewById<View>(android.R.id.content)?.let { view ->
                    view.post {
                        updateNotchSizeAfterLayout(view, "realDisplayCoordinateValue")
                    }
                }
            } else if(realDisplayCoordinateValue>0) {
                AppLog.info(TAG, "notify flutter to update notch size")
                eventSink?.success(NATIVE_CMD_NOTCH_ZERO)
            }

        } catch (e: Throwable) {
            AppLog.info(TAG, "notifyRealFullScreedIfNeeded with err: ${e.message}")
        }
    }

    // 缓存内容视图在屏幕上的偏移，偏移大于0时通知flutter
    private fun updateNotchSizeAfterLayout(view: View, key: String) {
        // Uses the x offset when it is positive and the y offset otherwise. For example, (80, 0)
        // gives 80 and (0, 63) gives 63. Storing the value, even 0, lets later calls skip the
        // measurement.
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val currentSize = if (location[0] > 0) location[0] else location[1]
        if (currentSize > 0) {
            AppLog.info(TAG, "first notify flutter to update notch size")
            eventSink?.success(NATIVE_CMD_NOTCH_ZERO)
        }
        MmkvUtil.putInt(key, currentSize)
    }


}
