/*
 * Hosts a Flutter engine and handles launch routing, screen orientation, native-to-Dart commands
 * and home-screen widget pinning. onCreate turns the launch intent's route or data URI into the
 * page query, the shared UserManager timestamp and possibly a replacement route intent, then picks
 * the starting orientation from stored mode, routes and config. configureFlutterEngine wires the
 * platform channels, and the EventChannel stores eventSink while Dart listens; every string
 * command is pushed through that sink. Orientation changes go through setOrientationDelayed and
 * the main-looper handler. Widget add states from AppWidgetHelper start a polling loop on that
 * handler, which onPause halts and onResume restarts.
 */
package com.alletia.flutter.im

import android.annotation.SuppressLint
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
import app.base.core.ui.display.NotchUtil
import app.cyriren.util.CyrirenUtil
import app.cyriren.util.MMKVUtil
import app.cyriren.util.UserManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.common.log.Logger2
import com.alletia.flutter.audio.NativeApiHandler
import com.alletia.flutter.audio.AudioApiImpl
import com.alletia.flutter.audio.AudioApiSetup
import com.alletia.flutter.audio.NativeVideoFeedChannel
import com.alletia.flutter.hotfix.libapp.HotfixAppSoMgr
import com.alletia.flutter.util.OverlayPermissionHelper
import com.alletia.flutter.util.PermissionDispatcher
import com.alletia.flutter.util.ScreenOrientationHelper
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.utils.DeviceUtils
import com.alletia.cyriren.foreground_service.ServiceDelegate
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.report.TDMReportUtil
import com.alletia.flutter_qapm.LifecycleStateObserver
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.Type
import lib.crash.report.core.CrashReporter

class SNSFlutterActivity : FlutterActivity() {

    companion object {
        private const val TAG = "SNSFlutterActivity"
        /**
         * Event channel through which this activity pushes the MSG_RET_* string commands to Dart.
         */
        private const val CHANNEL = "com.sns/send_cmd_to_flutter"
        private const val NATIVE_VIDEO_FEED_PUB_CHANNEL="cyriren.flutter/native_video_feed_publish"

        /**
         * Gap between widget-count polls. With totalCheck 8, checks run at counter 0 through 8, so
         * nine checks span about 800 ms before failure is reported.
         */
        private var messageDelay = 100L
        /**
         * Message codes for the handler below; the MSG_RET_* strings that follow are payloads sent
         * to Dart instead.
         */
        const val MSG_SCREEN_ROTATION = 1
        const val MSG_SET_WIDGET_ADD_ADDING = 2
        const val MSG_WIDGET_ADD_TIME_OUT_CHECK = 3

        const val MSG_RET_WIDGET_ADD_SUC = "cmd_widget_add_suc"
        const val MSG_RET_WIDGET_ADD_FAIL = "cmd_widget_add_fail"
        const val MSG_RET_WIDGET_ADDING = "cmd_widget_adding"
        private const val MSG_RET_NOTCH_ZERO = "cmd_notch_zero"
        /**
         * Encoded query of the launching route or data URI, set in onCreate; kept in the
         * companion, so it outlives this instance.
         */
        var pageQuery: String? = ""
        /**
         * Uses the view's on-screen x if it is positive, else its y. Position (0, 80) gives 80, so
         * Dart is told and 80 is stored. Position (0, 0) stores 0, which later launches neither
         * re-measure nor report.
         */
        private fun saveNotchSize(view: View, activity: SNSFlutterActivity, key: String) {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            val rx = if (location[0] > 0) location[0] else location[1]
            if(rx > 0) {
                Logger2.info(TAG, "first notify flutter to update notch size")
                activity.eventSink?.success(MSG_RET_NOTCH_ZERO)
            }
            MMKVUtil.putInt(key, rx)
        }
    }

    /**
     * Holds the launch time after onCreate; onDestroy replaces it with the lifetime in
     * milliseconds before reporting it.
     */
    private var createTime: Long = 0
    /**
     * Non-null only between onListen and onCancel. Pushes use ?. so commands sent before Dart
     * listens are dropped.
     */
    var eventSink: EventChannel.EventSink?=null
    /**
     * Cached system auto-rotate setting. onAutoRotateStateChange compares against it to detect a
     * change, and setOrientationDelayed uses it to narrow requests.
     */
    private var autoRotateOn = false
    private var rotationObserver: RotationObserver? = null
    var addingWidget = false
    /**
     * True from onPause until onResume. Widget polls stop while it is set.
     */
    var paused = false
        private set
    /**
     * Baseline number of widget ids; a poll reports success only when the current count exceeds
     * it.
     */
    private var widgetCount = 0
    /**
     * Example: "a=1" becomes "?a=1&ts=<now in ms>", and the same now is stored as the shared
     * timestamp. If parsing throws, the "?"-prefixed string is returned without ts.
     */
    private fun pageQueryAppend(inque:String):String{
        val s = "?$inque"
        return try {
            UserManager.instance.timestamp = System.currentTimeMillis()
            Uri.parse(s).buildUpon()
                .appendQueryParameter("ts", UserManager.instance.timestamp.toString())
                .build()
                .toString()
        }catch (e:Throwable){
            Logger2.error(TAG,"",e)
            s
        }
    }

    /**
     * Builds a new-engine intent for this activity with the given string as initial route;
     * onCreate installs it as this activity's intent rather than starting it.
     */
    private fun createRouteIntent(context: Context,inque: String): Intent {
        val build = FlutterActivity.NewEngineIntentBuilder(SNSFlutterActivity::class.java)
        build.initialRoute(inque)
        return build.build(context)
    }

    /**
     * Three tiers. Orientation support off (config default on) means landscape always. Otherwise,
     * with force_ls_except_main_page (default on), any path other than "", "/" or "/main" is
     * landscape. Otherwise only listed paths are, with a JSON array from config replacing the
     * built-in list. Any exception, such as malformed JSON, gives false.
     */
    private fun isForceLandscapeRoute(): Boolean {
        return try{
            if(!PBConfigMgr.instance.optBool("isSupportOrientation",true)){
                true
            }else{
                if(PBConfigMgr.instance.optBool("force_ls_except_main_page",true)){
                    val r = UserManager.instance.path
                    r != "" && r != "/" && r != "/main"
                }else{
                    var all = listOf<String>("/cert_author_main_page",
                            "/cert_process_page",
                            "/cert_author_level_page",
                            "/cert_author_level_page",
                            "/add_widget_guide")
                    val routes = PBConfigMgr.instance.optString("force_ls_routes","")
                    if(routes.isNotEmpty()){
                        val type: Type = object : TypeToken<MutableList<String>>(){}.type
                        val fromJson = Gson().fromJson<MutableList<String>>(routes, type)
                        all = fromJson
                    }
                    all.contains(UserManager.instance.path)
                }
            }
        }catch (t:Throwable){
            Logger2.error(TAG,"isForceLandscapeRoute",t)
            return false
        }
    }

    /**
     * Runs from onListen so Dart is already listening. Nothing happens without a notch or while
     * finishing; the first launch measures and caches, and later launches reuse the cached value.
     */
    private fun notifyRealFullScreenIfNeeded() {
        try {
            if (isFinishing || isDestroyed) {
                return
            }

            if (NotchUtil.getNotchHeight(this) <= 0) {
                return
            }

            val rx = MMKVUtil.getInt("realDisplayCoordinateValue", Int.MIN_VALUE)

            if (rx == Int.MIN_VALUE) {//未保存过刘海屏高度
                val view = findViewById<View>(android.R.id.content)
                view?.let {
                    // Posting defers the measurement until the content view is laid out, so the
                    // reported position is final.
                    it.post{
                        saveNotchSize(it,this,"realDisplayCoordinateValue")
                    }
                }
            } else if(rx > 0){
                Logger2.info(TAG, "notify flutter to update notch size")
                eventSink?.success(MSG_RET_NOTCH_ZERO)
            }
        } catch (t: Throwable) {
            Logger2.info(TAG, "notifyRealFullScreedIfNeeded with err: ${t.message}")
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        try{
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, NATIVE_VIDEO_FEED_PUB_CHANNEL)
            AudioApiSetup.setUp(flutterEngine.dartExecutor.binaryMessenger, AudioApiImpl(this))
            NativeVideoFeedChannel.setup(flutterEngine.dartExecutor.binaryMessenger,NativeApiHandler(this))
            // The sink must be stored before notifyRealFullScreenIfNeeded runs, because that
            // method pushes through it.
            EventChannel(flutterEngine.dartExecutor,CHANNEL).setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                    this@SNSFlutterActivity.eventSink = eventSink
                    Logger2.info(TAG,"native cmd channel: onListen, eventSink not null ${this@SNSFlutterActivity.eventSink!=null}")
                    notifyRealFullScreenIfNeeded()
                }

                override fun onCancel(o: Any?) {
                    eventSink = null
                    Logger2.info(TAG,"native cmd channel: onCancel")
                }
            })
        }catch (t:Throwable){
            Log.e(TAG,"configureFlutterEngine $t")
        }
    }

    /**
     * Defaults to true. While true, sensor callbacks are ignored and re-enabling auto-rotate does
     * not switch to full sensor.
     */
    var orientationLocked = true
    /**
     * Acts only when unlocked and not already on FULL_SENSOR. Example: requested SENSOR_LANDSCAPE
     * and the device reports 270, or requested PORTRAIT and it reports 0. Either way the request
     * becomes FULL_SENSOR after 600 ms, through setOrientationDelayed's narrowing.
     */
    private var orientationListener =  object : ScreenOrientationHelper.OrientationCallback{
        @SuppressLint("SourceLockedOrientationActivity")
        @Override
        override fun onRotationChanged(orientation: Int) {
            val curOri = requestedOrientation
            Logger2.debug(TAG,"onChange isOrientationLock=$orientationLocked requestedOrientation=$curOri orientation=$orientation")
            if(!orientationLocked){//方向未锁定，由这里处理横竖屏的切换
                if(curOri != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {//当前不是ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                    val isLandscapeChanged = (90 == orientation || 270 == orientation)
                    val isPortraitChanged = (0 == orientation || 180 == orientation)
                    //方向有改变,且目前的方向还是横屏，就重置屏幕方向为sensor
                    if(isLandscapeChanged && curOri == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE){
                        setOrientationDelayed(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, 600)
                    }
                    //方向有改变,且目前的方向还是竖屏，就重置屏幕方向为sensor
                    if(isPortraitChanged && curOri == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                        setOrientationDelayed(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, 600)
                    }
                }
            }
        }
    }

    /**
     * Called from onPause while a widget is being added. It saves the current request and applies
     * portrait at once, since the delay defaults to 0.
     */
    private fun rotateToPortraitForPinningWidget() {
        if (DeviceUtils.isNeedRotateToPortrait(this)) {
            Logger2.debug(TAG,"rotateToPortraitForPinningWidget")
            savedOrientation = requestedOrientation
            setOrientationDelayed(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            needRestoreOrientation = true
        }
    }

    private var savedOrientation = 0
    private var needRestoreOrientation = false
    /**
     * Clearing addingWidget first makes any poll still queued stop at its guard.
     */
    private fun notifyAddResult(success: Boolean) {
        addingWidget = false
        AppWidgetHelper.notifyAddResult(this,
            success,
            AppWidgetHelper.NotifyAddResultFrom.TIMER_CHECK)
    }

    /**
     * Restores only once; the flag is cleared so a later resume does not reapply the saved value.
     */
    private fun restoreScreenOriForPinningWidget() {
        Logger2.debug(TAG,"restoreScreenOriForPinningWidget needRestoreTempScreenOri:$needRestoreOrientation")
        if (!needRestoreOrientation) return
        setOrientationDelayed(savedOrientation)
        needRestoreOrientation = false
    }

    @SuppressLint("HandlerLeak")
    private val handler = object :Handler(Looper.getMainLooper()){
        @SuppressLint("SourceLockedOrientationActivity")
        override fun handleMessage(msg: Message) {
            when(msg.what){
                MSG_SCREEN_ROTATION->{
                    requestedOrientation = msg.arg1
                }
                MSG_SET_WIDGET_ADD_ADDING -> {
                    // arg1 counts the checks done and arg2 is the limit. A queued poll quietly
                    // ends if adding finished or the activity is paused.
                    val last = msg.arg1
                    val totalCheck = msg.arg2
                    if (addingWidget && !paused) {
                        val ids = AppWidgetHelper.getWidgetIds()
                        if (ids.size > widgetCount) {
                            notifyAddResult(true)
                            // The baseline moves up, so a later add session compares against the
                            // new count.
                            widgetCount = ids.size
                            return
                        }
                        // Example: limit 5, so counters 0 through 5 are checked 100 ms apart, and
                        // at counter 5 without growth failure is reported.
                        if (last < totalCheck) {
                            val message = Message.obtain()
                            message.what = MSG_SET_WIDGET_ADD_ADDING
                            message.arg1 = last + 1
                            message.arg2 = totalCheck
                            sendMessageDelayed(message, messageDelay)
                        } else {
                            notifyAddResult(false)
                        }
                    }
                }
                // Sent 200 ms after a pause during an add; onResume removes it if the activity
                // returns sooner.
                MSG_WIDGET_ADD_TIME_OUT_CHECK->{
                    AppWidgetHelper.setAddingTimeoutCheck(true)
                }
            }
        }
    }
    /**
     * Tells Dart that adding is in progress, then sends the first poll with no delay and counter
     * 0.
     */
    private fun notifyWidgetAdding(totalCheck: Int) {
        eventSink?.success(MSG_RET_WIDGET_ADDING)
        val message = Message.obtain()
        message.what = MSG_SET_WIDGET_ADD_ADDING
        message.arg1 = 0
        message.arg2 = totalCheck
        handler.sendMessage(message)
    }
    @SuppressLint("UnsafeIntentLaunch")
    private var widgetAddListener =  object : AppWidgetHelper.AddStateListener {
        override fun onAddStateChanged(addState: AppWidgetHelper.AddState) {
            addingWidget = addState == AppWidgetHelper.AddState.ADDING
            widgetCount = AppWidgetHelper.getWidgetIds().size
            if (addingWidget) {
                notifyWidgetAdding(8)
            } else {
                eventSink?.success(if (addState == AppWidgetHelper.AddState.ADD_SUC) MSG_RET_WIDGET_ADD_SUC else MSG_RET_WIDGET_ADD_FAIL)
                handler.removeMessages(MSG_WIDGET_ADD_TIME_OUT_CHECK)
                handler.removeMessages(MSG_SET_WIDGET_ADD_ADDING)
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun finish() {
        super.finish()
        if (overrideTransition) {
            overridePendingTransition(0, R.anim.exit_anim)
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public override fun onCreate(savedInstanceState: Bundle?) {
        try{
            CyrirenUtil.setEnabledFlag(true)
            val ts = System.currentTimeMillis()
            ImmersiveHelper.enterImmersiveMode(this)
            Log.d(TAG,"fullScreen takes:${System.currentTimeMillis()-ts}")
            // The observer is only built here; onResume registers it.
            autoRotateOn = ScreenOrientationHelper.isAutoRotateEnabled(this)
            rotationObserver = RotationObserver(this,handler)
            var intent1 = intent
            val data = intent1.data
            // A "route" extra supplies the page query, and its ts parameter becomes the shared
            // timestamp; a missing or non-numeric ts gives 0.
            val rs = intent1.getStringExtra("route")
            if(!TextUtils.isEmpty(rs)){
                val uri = Uri.parse(rs)
                pageQuery = uri.encodedQuery
                val query_ts = uri.getQueryParameter("ts")
                UserManager.instance.timestamp = query_ts?.toLongOrNull() ?:0
            }
            createTime = System.currentTimeMillis()
            Log.d(TAG,"parse time takes:${System.currentTimeMillis()-ts}")
            super.onCreate(savedInstanceState)
            // Marks the window secure only when the secure_screen config flag is on (default off).
            if (PBConfigMgr.instance.optBool("secure_screen",false)) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
            }
            Log.d(TAG,"onCreate takes:${System.currentTimeMillis()-ts}")
            overrideTransition = intent1.getBooleanExtra("is_override_transition", false)
            // The duration is measured from the shared timestamp, so with a timestamp of 0 it
            // equals the current time in milliseconds.
            TDMReportUtil.reportEvent3("ei", HashMap<String, String>().apply {
                put("name", "sns_on_create")
                put("duration", "${System.currentTimeMillis()-UserManager.instance.timestamp}")
            })
            // A data URI with an empty path has its query turned into a route. Example: query
            // "a=1" becomes route "?a=1&ts=<now>", which contains no "/" and so gets no override
            // flag.
            if(data!=null && TextUtils.isEmpty(data.path)){
                pageQuery= data.encodedQuery
                val query = data.query
                if(!TextUtils.isEmpty(query)) {
                    val inque = pageQueryAppend(query!!)
                    intent1 = createRouteIntent(applicationContext, inque)
                    if(!TextUtils.isEmpty(inque)){
                        val needOverride = inque.contains("/")
                        if (needOverride) {
                            intent1.putExtra("is_override_transition", true)
                        }
                    }
                    Logger2.debug(TAG, "after process route:$inque")
                    intent = intent1
                }
            }else if(data!=null) {
                UserManager.instance.timestamp = System.currentTimeMillis()
                if(!TextUtils.isEmpty(data.query)) {
                    intent.data = data.buildUpon()
                        .appendQueryParameter("ts", System.currentTimeMillis().toString())
                        .build()
                }
            }
            if (overrideTransition) {
                overridePendingTransition(R.anim.enter_anim, 0)
            }
            // Dart's QAPM hears this screen's lifecycle under its route ("qapm_lifecycle").
            lifecycle.addObserver(LifecycleStateObserver().also { it.lifecycleOwner = this; it.route = initialRoute })
            CrashReporter.getInstance().setUserId(UserManager.instance.uid)//设置userid
            CrashReporter.getInstance().setDestroyed(false)
            // Starts sensor callbacks; onResume and onPause later enable and disable them.
            ScreenOrientationHelper.start(this,orientationListener)
            AppWidgetHelper.setAddStateListener(widgetAddListener)
            Log.d(TAG,"setUid takes:${System.currentTimeMillis()-ts}")
        }catch (t:Throwable){
            TDMReportUtil.reportEvent3("ei", HashMap<String, String>().apply {
                put("name", "sns_on_create_err")
                put("duration", "${System.currentTimeMillis()-UserManager.instance.timestamp}")
                put("desc", t.stackTrace.contentToString())
            })
            Log.e(TAG, "onCreate: e=$t")
        }
        // Stored mode 0 or a forced route gives landscape, and mode 1 gives portrait. Otherwise a
        // manual preference of "1" gives portrait and another non-empty value does not. An empty
        // preference falls back to the config switch (default false), and without portrait the
        // default orientation stays.
        val isForceLandscapeRoute = isForceLandscapeRoute()
        val isLastShowMode = MMKVUtil.getInt("lastShowMode",-1)
        Logger2.debug(TAG,"isForceLandscapeRoute = ${isForceLandscapeRoute},isLastShowMode=$isLastShowMode")
        if((isLastShowMode == 0) || isForceLandscapeRoute){//横屏
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }else{
            if(isLastShowMode == 1){
                this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }else {
                var landscape = MMKVUtil.getString("is_manual_default_portrait","")
                val isDefaultVertical = if(landscape.isNullOrEmpty()){
                    PBConfigMgr.instance.optBool("switch_type_vertical_screen", false)
                } else {
                    landscape == "1"
                }
                if (isDefaultVertical) {
                    this.requestedOrientation =  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                Logger2.debug(TAG,"isDefaultPortrait=${isDefaultVertical}, isManualPortrait=$landscape，requestedOrientation =$requestedOrientation")
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    fun onAutoRotateStateChange() {
        val currentAutoRotateOn = ScreenOrientationHelper.isAutoRotateEnabled(this)
        val curOri = requestedOrientation
        Logger2.debug(TAG,"onAutoRotateStateChange isAutoRotateOn=$currentAutoRotateOn this.isAutoRotateOn=$autoRotateOn isOrientationLock=$orientationLocked curOri=$curOri}")
        if (currentAutoRotateOn != autoRotateOn) {
            autoRotateOn = currentAutoRotateOn
            if (currentAutoRotateOn && !orientationLocked) {
                //用户开启了重力感应且方向未锁定，重新设置为SCREEN_ORIENTATION_FULL_SENSOR
                setOrientationDelayed(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
            }
            if (!currentAutoRotateOn) {//用户关闭重力感应,需要判断当前方向
                val resourceOri = resources.configuration.orientation
                if(resourceOri == Configuration.ORIENTATION_PORTRAIT){
                    setOrientationDelayed(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                }else{
                    setOrientationDelayed(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        TDMReportUtil.onStart2()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onRestart() {
        super.onRestart()
        onAutoRotateStateChange()
    }

    override fun onStop() {
        super.onStop()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onResume() {
        super.onResume()
        if (paused) {
            restoreScreenOriForPinningWidget()
            if (addingWidget) {
                notifyWidgetAdding(5)
            }
        }
        handler.removeMessages(MSG_WIDGET_ADD_TIME_OUT_CHECK)
        paused = false
        rotationObserver?.registerObserver()
        TDMReportUtil.onResume2()
        ScreenOrientationHelper.enable()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onPause() {
        super.onPause()
        paused = true
        if (addingWidget) {
            handler.removeMessages(MSG_SET_WIDGET_ADD_ADDING)
            handler.sendEmptyMessageDelayed(MSG_WIDGET_ADD_TIME_OUT_CHECK, 200)
            rotateToPortraitForPinningWidget()
        }
        rotationObserver?.unregisterObserver()
        TDMReportUtil.onPause2()
        ScreenOrientationHelper.disable()
    }

    // 未开启自动旋转时只使用竖屏或横屏
    fun setOrientationDelayed(ruleOri: Int, delay: Long = 0) {
        val requestedOrientation = if (!autoRotateOn)
            if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == ruleOri || this.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && ruleOri == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else
            ruleOri
        handler.removeMessages(MSG_SCREEN_ROTATION)
        if (delay <= 0) {
            this.requestedOrientation = requestedOrientation
            return
        }
        val message = Message.obtain()
        message.what = MSG_SCREEN_ROTATION
        message.arg1 = requestedOrientation
        handler.sendMessageDelayed(message, delay)
    }

    override fun onDestroy() {
        // Removing every message keeps queued orientation changes and widget polls from running
        // after destroy.
        super.onDestroy()
        CyrirenUtil.setEnabledFlag(false)
        AppWidgetHelper.setAddingTimeoutCheck(false)
        paused = false
        try {
            AppWidgetHelper.setAddStateListener(null)
            AppWidgetHelper.setHostDestroyed(true)
            handler.removeCallbacksAndMessages(null)
            // Launch time becomes lifetime in milliseconds here for the report below.
            createTime = System.currentTimeMillis()-createTime
            TDMReportUtil.reportEvent3("pi", HashMap<String, String>().apply {
                put("name", "sns_activity")
                put("duration", "$createTime")
                put("scence", UserManager.instance.gameScene)
            })
            TDMReportUtil.onDestroy2()
            CrashReporter.getInstance().setDestroyed(true)
            ServiceDelegate.stopService(this)
            ScreenOrientationHelper.reset()
            HotfixAppSoMgr.handlePatchResult(true,"")
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        Log.d(TAG,"onDestroy proc will exit 11")
    }

    /**
     * Only replaces the stored intent; the routing done in onCreate is not repeated.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        try {
            this.intent = intent
        } catch (t: Throwable) {
            Log.e(TAG, "onNewIntent: e=$t")
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Immersive mode is applied again each time the window regains focus.
            ImmersiveHelper.enterImmersiveMode(this)
            Log.d(TAG,"onWindowFocusChanged")
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards results to PermissionDispatcher, copying the permissions into a new array.
        PermissionDispatcher.dispatchResult(requestCode, arrayOf(*permissions), grantResults)
    }

    /**
     * Watches the system accelerometer-rotation setting. It is registered in onResume and
     * unregistered in onPause, and notifies through the handler passed in.
     */
    inner class RotationObserver(context: Context, handler: Handler) : ContentObserver(handler) {
        private val resolver: ContentResolver = context.contentResolver
        fun registerObserver() {
            try {
                resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this)
            } catch (t: Throwable) {
                Log.e(TAG, "startObserver $t")
            }
        }

        fun unregisterObserver() {
            try {
                resolver.unregisterContentObserver(this)
            } catch (t: Throwable) {
                Log.e(TAG, "stopObserver $t")
            }
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            onAutoRotateStateChange()
        }
    }

    /**
     * Read from the launching intent in onCreate; both onCreate's enter animation and finish's
     * exit animation depend on it.
     */
    private var overrideTransition = false

    @SuppressLint("SourceLockedOrientationActivity")
    override fun getFlutterShellArgs(): FlutterShellArgs {
        var arg = FlutterShellArgs.fromIntent(Intent())
        if(BuildConfig.ENABLE_SLICE_MODE){
            arg = CyrirenUtil.createFlutterArgs(context,Intent(),BuildConfig.ENABLE_SLICE_MODE)
        }else if(BuildConfig.ENABLE_HOTFIX_APP_SO){
            arg = HotfixAppSoMgr.prepareFlutterEngine(context,Intent())
        }
        return arg
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For request code 1001, an event is reported only when overlay drawing is now allowed; a
        // denial sends nothing.
        if(requestCode == 1001){
            try{
                if(OverlayPermissionHelper.canDrawOverlays(this)){
                    TDMReportUtil.reportEvent3("ei",mapOf(
                        "name" to "request_overlay_permission_success"
                    ))
                }
            }catch (t:Throwable){
                Log.e(TAG, "onActivityResult $t")
            }
        }
    }
}
