/*
 * Carries out the NativeApi calls that arrive from Flutter by switching on the string stored under
 * the "action" key of each argument map. handleSendBroadcast runs one-way actions: showing or
 * closing the picture-in-picture player, asking for overlay permission, setting keep-screen-on,
 * setting orientation, test crashes and widget pinning. handleRequest answers queries with a
 * success MethodResult whose map puts the answer under "content". Actions that need a window use
 * the Activity taken at construction and do nothing when the handler was built from another kind
 * of context. The rest use the application context.
 */
package com.alletia.flutter.audio

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.view.WindowManager
import app.cyriren.util.CyrirenUtil
import app.cyriren.util.SystemUtil
import com.alletia.common.log.Logger2
import com.alletia.flutter.audio.NativeApiMessages.AudioRecordResult
import com.alletia.flutter.audio.NativeApiMessages.MethodResult
import com.alletia.flutter.audio.NativeApiMessages.NativeApi
import com.alletia.flutter.im.ImmersiveHelper
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.flutter.player.window.PlayerWindowManager
import com.alletia.flutter.util.BuglyHelper
import com.alletia.flutter.util.OverlayPermissionHelper
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.WidgetCommonType
import com.alletia.cyriren.utils.DeviceUtils
import com.alletia.cyriren.appwidget.CyrirenAppLargeWidget
import com.alletia.cyriren.appwidget.pk.CyrirenPopularVSWidget
import kotlin.concurrent.thread

/**
 * @description:
 * 用来接收flutter的回调，做些具体的实现工作
 *
 * 1️⃣需要权限申请，如悬浮窗权限；
 * 2️⃣修改FlutterActivity中的状态，如FA的requestedOrientation；
 * 3️⃣设置flags.FLAG_KEEP_SCREEN_ON
 **/
class NativeApiHandler(context: Context) : NativeApi {

    /**
     * Falls back to the given context when applicationContext is null, so appContext itself is
     * never null.
     */
    private val appContext = context.applicationContext ?: context
    /**
     * Set only when the constructor receives an Activity, and no method of this class reassigns
     * it, so Activity-only actions stay no-ops for a non-Activity context.
     */
    private var activity: Activity? = if (context is Activity) context else null

    override fun onAttach() {
    }

    /**
     * Puts the held Activity back into immersive mode when Flutter detaches; without an Activity
     * nothing happens.
     */
    override fun onDetach() {
        activity?.let {
            ImmersiveHelper.enterImmersiveMode(it)
        }
    }

    /**
     * Reports a tablet when the comma-separated ro.build.characteristics value has a "tablet"
     * entry, matched ignoring case; "tablet,nosdcard" gives true and "default" gives false. Any
     * Throwable from the reflection is swallowed and leaves false, so a result object is returned
     * in every case.
     */
    override fun isTablet(): AudioRecordResult? {
        var value = false
        try {
            // Reads the hidden system property through reflection.
            val clazz = Class.forName("android.os.SystemProperties")
            val property = clazz.getMethod("get", String::class.java)
                .invoke(clazz, "ro.build.characteristics")
            val characteristics = property?.toString() ?: ""
            for (item in characteristics.split(",")) {
                if ("tablet".equals(item, true)) {
                    value = true
                    break
                }
            }
            Log.d(TAG, "deviceType judge pad ? $value $characteristics")
        } catch (e: Throwable) {
        }
        Log.d(TAG, "final judge pad ? $value")
        val result = AudioRecordResult()
        result.setValue(value)
        return result
    }

    override fun handleSendBroadcast(arg: MethodResult) {
        Logger2.info(TAG, "native send broadcast arg=${arg.arguments}")
        // A null argument map is logged and ignored; the return leaves the whole method, not just
        // the run block.
        val args = arg.arguments ?: run {
            Logger2.warn(TAG, "native send broadcast arg is null")
            return
        }
        // An Exception from any branch is caught and logged here, so Flutter never receives it; an
        // action that is not a String is ignored without a log.
        try {
            val pAction = args[KEY_ACTION]
            if (pAction is String) {
                when {
                    // Every action comparison ignores case, so "SNS.ACTION.SHOW_PIP" also matches.
                    ACTION_SHOW_PIP.equals(pAction, true) -> {
                        showPipVideo(args)
                    }

                    ACTION_DISMISS_PIP.equals(pAction, true) -> {
                        PlayerWindowManager.getInstance(appContext).releasePlayer()
                    }

                    ACTION_REQUEST_OVERLAY_PERM.equals(pAction, true) -> {
                        // Prefers the held Activity and uses the application context otherwise,
                        // passing PERM_REQ_CODE as the request code.
                        val context = activity ?: appContext
                        OverlayPermissionHelper.requestOverlayPermission(context, PERM_REQ_CODE)
                    }

                    ACTION_NEED_KEEP_SCREEN_ON.equals(pAction, true) -> {
                        setKeepScreenOn(args)
                    }

                    ACTION_SET_ORIENTATION.equals(pAction, true) -> {
                        setOrientation(args)
                    }

                    ACTION_SIMULATE_CRASH.equals(pAction, true) -> {
                        // asInt is given 0 as its default; 100 and 101 go to the Bugly helpers,
                        // and any other value, including that default, dereferences null on a new
                        // background thread.
                        val crashType = CyrirenUtil.asInt(args["crashType"], 0)
                        when (crashType) {
                            100 -> {
                                BuglyHelper.testJavaCrash()
                            }
                            101 -> {
                                BuglyHelper.testNativeCrash()
                            }
                            else -> {
                                thread {
                                    triggerTestCrash()
                                }
                            }
                        }
                    }

                    ACTION_MAKE_WIDGET.equals(pAction, true)->{
                        // Widget pinning is tried only on API 26 (O) and later; on older versions
                        // this action does nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val type = CyrirenUtil.asInt(args["type"], 0)
                            // The PK ordinal selects the VS widget and any other type value
                            // selects the large widget; the type is passed through in both cases.
                            if (type == WidgetCommonType.DartAppWidgetType.PK.ordinal) {
                                AppWidgetHelper.requestPinWidget(appContext, CyrirenPopularVSWidget::class.java, type)
                            } else {
                                AppWidgetHelper
                                    .requestPinWidget(appContext, CyrirenAppLargeWidget::class.java, type)
                            }
                        }
                    }

                    ACTION_MAKE_SHORTCUT.equals(pAction, true)->{
                        val shortcutName = CyrirenUtil.asString(args["name"], "PUBG MOBILE Club")
                    }

                    else -> {
                        // Unknown actions are only logged.
                        Logger2.info(TAG, "notifyPublishEvent sendBroadcast other ac:$pAction")
                    }
                }
            }
        } catch (e: Exception) {
            Logger2.error(TAG, "sendBroadcast error arg=${arg.arguments} e=$e")
        }
    }

    /**
     * Answers queries synchronously. It returns null when the request or its arguments are null,
     * when the action is not a String, or when the action matches none of the branches below.
     */
    override fun handleRequest(request: MethodResult?): MethodResult? {
        val args = request?.arguments ?: return null

        val pAction = args[KEY_ACTION]
        if (pAction is String) {
            // Result shape: {"content": {"can_draw_overlays": Boolean}}.
            if (ACTION_CHECK_CAN_DRAW_OVERLAYS.equals(pAction, true)) {
                val res = HashMap<String, Any>()
                val content = HashMap<String, Any>()
                res["content"] = content
                content["can_draw_overlays"] =
                    OverlayPermissionHelper.canDrawOverlays(appContext)
                return  MethodResult.success(res)
            } else if ("pkg_installed".equals(pAction, true)) {
                val res = HashMap<String, Any>()
                val pkgName = args["pkg"] as String
                res[pkgName] = isPackageInstalled(pkgName, appContext.packageManager)
                val content = HashMap<String, Any>()
                content["content"] = res
                return MethodResult.success(content)
            }else if (ACTION_NEED_REQ_SHORTCUT_PERM.equals(pAction, true)) {
                val res = HashMap<String, Any>()
                val content = HashMap<String, Any>()
                res["content"] = content
                // Below API 26 the answer is false and DeviceUtils is not asked.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    content["b_result"] =
                        DeviceUtils.isReqShortcutPermForWidget(appContext)
                }else {
                    content["b_result"] = false
                }
                return MethodResult.success(res)
            } else if (ACTION_CHECK_IS_MIUI.equals(pAction, true)) {
                val res = HashMap<String, Any>()
                val content = HashMap<String, Any>()
                res["content"] = content
                content["b_result"] = SystemUtil.isMiui()
                return MethodResult.success(res)
            } else if (ACTION_GO_TO_SHORTCUT_PERM_SETTING.equals(pAction, true)) {
                val res = HashMap<String, Any>()
                val content = HashMap<String, Any>()
                res["content"] = content
                val act = activity
                // Needs both API 26 or later and a held Activity; when either is missing the
                // answer is false.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O&&act != null) {
                    content["b_result"]=SystemUtil.openPermissionSettings(act)
                }else {
                    content["b_result"]=false
                }
                return MethodResult.success(res)
            }
        }
        return null
    }

    /**
     * Finishes the held Activity; nothing happens when there is none.
     */
    override fun closeActivity() {
        activity?.finish()
    }

    /**
     * Reads the player fields from the Flutter map and passes them, together with the whole map,
     * to the shared PlayerWindowManager. hardwareAcceleration is given a null default while
     * is_mute is given false.
     */
    private fun showPipVideo(map: Map<Any?, Any?>) {
        val playUrl = CyrirenUtil.asString(map["videoData"])
        val feedId = CyrirenUtil.asString(map["id"])
        val mediaSource = CyrirenUtil.asInt(map["mediaSource"])
        val hardwareAcceleration = CyrirenUtil.asBoolean(map["hardwareAcceleration"], null)
        val isMute = CyrirenUtil.asBoolean(map["is_mute"], false)!!
        Log.d(
            TAG, "sendBroadcast: playUrl=$playUrl feedId=$feedId source=$mediaSource"
        )
        PlayerWindowManager.getInstance(appContext)
            .play(playUrl, feedId, mediaSource, isMute, hardwareAcceleration,map)
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which becomes false; any
     * other exception reaches the caller.
     */
    private fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Only a real Boolean under is_need_screen_on changes the flag. A missing or non-Boolean
     * value, or no held Activity, leaves the window as it is.
     */
    private fun setKeepScreenOn(map: Map<Any?, Any?>) {
        val isNeedKeepScreenOn = map["is_need_screen_on"]
        Log.d("$TAG", "needKeepScreenOn: isNeedKeepScreenOn=$isNeedKeepScreenOn activity=$activity")
        activity?.apply {
            if (isNeedKeepScreenOn is Boolean) {
                if (isNeedKeepScreenOn) {
                    Log.d("$TAG", "needKeepScreenOn: add")
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    Log.d("$TAG", "needKeepScreenOn: clear")
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }
    }

    private fun triggerTestCrash() {
        // Dereferences null on purpose, which crashes the calling thread.
        val value: String? = null
        Log.d(TAG, "notifyPublishEvent test crash ${value!!}")
    }

    /**
     * Acts only when the held Activity is an SNSFlutterActivity. It first stores is_lock (default
     * false) on it, then maps orientation 1 to sensor landscape, 2 to portrait and 3 to full
     * sensor. The change is skipped when that orientation is already requested, and any other
     * value changes nothing.
     */
    private fun setOrientation(map: Map<Any?, Any?>) {
        val orientation = map["orientation"]
        val isLock = CyrirenUtil.asBoolean(map["is_lock"], false)!!
        val a = activity
        if (a is SNSFlutterActivity) {
            a.orientationLocked = isLock
            Logger2.info(
                TAG,
                "setOrientation orientation=${orientation} requestedOrientation=${a.requestedOrientation} "
            )
            when (orientation) {
                1 -> {
                    if (a.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                        a.setOrientationDelayed(
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        )
                    }

                }
                2 -> {
                    if (a.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        a.setOrientationDelayed(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        )
                    }
                }
                3 -> {
                    if (a.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
                        a.setOrientationDelayed(
                            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * KEY_ACTION names the map entry both handlers read the action from; PERM_REQ_CODE is the
         * request code passed with the overlay permission request.
         */
        const val TAG = "NativeApiImpl"
        const val PERM_REQ_CODE = 1001
        const val KEY_ACTION = "action"
        const val ACTION_SHOW_PIP = "sns.action.SHOW_PIP"
        const val ACTION_DISMISS_PIP = "sns.action.DISMISS_PIP"
        const val ACTION_REQUEST_OVERLAY_PERM = "sns.action.REQUEST_OVERLAY_PERM"
        const val ACTION_NEED_KEEP_SCREEN_ON = "sns.action.NEED_KEEP_SCREEN_ON"
        const val ACTION_SET_ORIENTATION = "sns.action.set_orientation"
        const val ACTION_SIMULATE_CRASH = "sns.action.simulator_crash"
        const val ACTION_MAKE_WIDGET = "sns.action.add_widget"
        const val ACTION_MAKE_SHORTCUT = "sns.action.create_shortcut"
        const val ACTION_CHECK_CAN_DRAW_OVERLAYS = "sns.action.CHECK_CAN_DRAW_OVERLAYS"
        const val ACTION_NEED_REQ_SHORTCUT_PERM = "sns.action.NEED_REQ_SHORTCUT_PERM"
        const val ACTION_CHECK_IS_MIUI = "sns.action.CHECK_IS_MIUI"
        const val ACTION_GO_TO_SHORTCUT_PERM_SETTING = "sns.action.GO_TO_SHORTCUT_PERM_SETTING"
    }
}
