/*
 * Handles calls from the Dart side over Bridge. sendBroadcast runs fire-and-forget actions chosen
 * by a case-insensitive "action" string in the argument map. handleCall answers query actions with
 * a reply whose payload sits in a "content" map. The class keeps two references: an
 * application-level context for services such as the floating player window and package lookups,
 * and an activity, set only when the given context is one. Window, orientation, settings and close
 * actions need that activity.
 */
package com.alletia.flutter.audio

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.alletia.common.log.AppLog

import com.alletia.flutter.ids.SNSFlutterActivity
import com.alletia.flutter.player.window.PlayerWindowManager
import com.alletia.flutter.support.BuglyHelper
import com.alletia.flutter.support.OverlayPermission
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.utils.DeviceUtils
import com.alletia.cyriren.utils.CyrirenUtil
import com.alletia.cyriren.utils.SystemUtil

class NativeApiImpl(context: Context) : Bridge.Handler2 {

    /**
     * Uses the application context when there is one and falls back to the given context;
     * activity-bound work goes through the separate activity field instead.
     */
    private val context: Context = context.applicationContext ?: context
    /**
     * Null when the constructor gets a non-activity context. Every activity-dependent path checks
     * it and then does nothing, except the overlay request, which falls back to context.
     */
    private var activity: Activity? = context as? Activity

    private fun showPip(map: Map<Any, Any?>?) {
        // Only called from sendBroadcast after it has checked the arguments are non-null. The
        // whole map is also forwarded to play along with the extracted fields.
        val url = CyrirenUtil.asString(map!!["videoData"])
        val playId = CyrirenUtil.asString(map["id"])
        val videoSource = CyrirenUtil.asInt(map["mediaSource"])
        // Defaults to null, so an absent key reaches play as null rather than false; is_mute
        // instead defaults to false.
        val hardwareAcceleration = CyrirenUtil.asBoolean(map["hardwareAcceleration"], null)
        val isMute = CyrirenUtil.asBoolean(map["is_mute"], false)!!
        Log.d(com.alletia.flutter.audio.NativeApiImpl.Companion.TAG, "sendBroadcast: playUrl=" + url + " feedId=" + playId + " source=" + videoSource)
        PlayerWindowManager.getInstance(context).play(url, playId, videoSource, isMute, hardwareAcceleration, map)
    }

    private fun isPackageInstalled(pkg: String, packageManager: PackageManager): Boolean {
        return try {
            // Only whether the lookup succeeds matters: flags 0 asks for no extra details, and
            // NameNotFoundException means the package is not installed.
            packageManager.getPackageInfo(pkg, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun applyKeepScreenOn(map: Map<Any, Any?>?) {
        val needKeepScreenOn = map!!["is_need_screen_on"]
        Log.d(com.alletia.flutter.audio.NativeApiImpl.Companion.TAG, "needKeepScreenOn: isNeedKeepScreenOn=" + needKeepScreenOn + " activity=" + activity)
        val window = activity
        // Only a real Boolean acts. A missing key or a value of another type, such as the string
        // "true", leaves the window flags unchanged.
        if (window != null && needKeepScreenOn is Boolean) {
            // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            if (needKeepScreenOn) {
                Log.d(com.alletia.flutter.audio.NativeApiImpl.Companion.TAG, "needKeepScreenOn: add")
                window.getWindow().addFlags(128)
            } else {
                Log.d(com.alletia.flutter.audio.NativeApiImpl.Companion.TAG, "needKeepScreenOn: clear")
                window.getWindow().clearFlags(128)
            }
        }
    }

    // Deliberately throws a NullPointerException to simulate a crash
    private fun triggerTestCrash() {
        val str: String? = null
        // The !! on the null string throws NullPointerException before Log.d runs. sendBroadcast
        // runs this on a new thread, so the exception escapes its try/catch.
        Log.d(com.alletia.flutter.audio.NativeApiImpl.Companion.TAG, "notifyPublishEvent test crash " + str!!.toString())
    }

    override fun getDeviceInfo(): Bridge.DeviceInfo {
        var isPad = false
        try {
            // Reads the hidden SystemProperties class through reflection. The static get is
            // invoked with the class object as its receiver, which is ignored for static methods.
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java)
            val type = method.invoke(clazz, "ro.build.characteristics")?.toString() ?: ""
            // The property is a comma-separated list. For example, "tablet,nosdcard" sets isPad
            // true, while "" or "default" leaves it false.
            val deviceTypes = type.split(",")
            for (deviceType in deviceTypes) {
                if ("tablet".equals(deviceType, ignoreCase = true)) {
                    isPad = true
                    break
                }
            }
            Log.d(com.alletia.flutter.audio.NativeApiImpl.Companion.TAG, "deviceType judge pad ? " + isPad + " " + type)
        } catch (th: Throwable) {
        }
        Log.d(com.alletia.flutter.audio.NativeApiImpl.Companion.TAG, "final judge pad ? $isPad")
        // Any reflection failure above was swallowed, so such devices report isPad false.
        val info = Bridge.DeviceInfo()
        info.isPad = isPad
        return info
    }

    private fun applyOrientation(map: Map<Any, Any?>?) {
        val orientation = map!!["orientation"]
        // The lock flag is applied before any orientation change, even when orientation is missing
        // or not an Int.
        val isLock = CyrirenUtil.asBoolean(map["is_lock"], false)!!
        val flutterActivity = activity
        // Only SNSFlutterActivity has the lock flag and requestedScreenOrientation; any other
        // activity, or none, makes this a no-op.
        if (flutterActivity is SNSFlutterActivity) {
            flutterActivity.isOrientationLock = isLock
            AppLog.info(com.alletia.flutter.audio.NativeApiImpl.Companion.TAG, "setOrientation orientation=" + orientation + " requestedOrientation=" + flutterActivity.requestedOrientation + " ")
            if (orientation is Int) {
                // 6: sensor landscape, 1: portrait, 10: full sensor
                when (orientation) {
                    // Dart value 1 requests 6, 2 requests 1 and 3 requests 10. Each request is
                    // skipped when the activity already asks for that orientation, and other
                    // values are ignored.
                    1 -> if (flutterActivity.requestedOrientation != 6) {
                        flutterActivity.requestedScreenOrientation(6)
                    }
                    2 -> if (flutterActivity.requestedOrientation != 1) {
                        flutterActivity.requestedScreenOrientation(1)
                    }
                    3 -> if (flutterActivity.requestedOrientation != 10) {
                        flutterActivity.requestedScreenOrientation(10)
                    }
                }
            }
        }
    }

    override fun sendBroadcast(arg: Bridge.Call2) {
        AppLog.info(com.alletia.flutter.audio.NativeApiImpl.Companion.TAG, "native send broadcast arg=" + arg.getArguments())
        // A null argument map is logged and dropped, so the later !! and get calls below always
        // see a non-null map.
        if (arg.getArguments() == null) {
            AppLog.warn(com.alletia.flutter.audio.NativeApiImpl.Companion.TAG, "native send broadcast arg is null")
            return
        }
        try {
            val map = arg.getArguments()
            val actionObj = map!!["action"]
            // A missing or non-string action is ignored without logging.
            if (actionObj is String) {
                val action = actionObj as String
                if ("sns.action.SHOW_PIP".equals(action, ignoreCase = true)) {
                    showPip(arg.getArguments())
                } else if ("sns.action.DISMISS_PIP".equals(action, ignoreCase = true)) {
                    PlayerWindowManager.getInstance(context).releasePlayer()
                } else if ("sns.action.REQUEST_OVERLAY_PERM".equals(action, ignoreCase = true)) {
                    val contextToUse = activity ?: context
                    // 1001 is the request code passed along with the overlay permission request.
                    OverlayPermission.requestOverlayPermission(contextToUse, 1001)
                } else if ("sns.action.NEED_KEEP_SCREEN_ON".equals(action, ignoreCase = true)) {
                    applyKeepScreenOn(arg.getArguments())
                } else if ("sns.action.set_orientation".equals(action, ignoreCase = true)) {
                    applyOrientation(arg.getArguments())
                } else if ("sns.action.simulator_crash".equals(action, ignoreCase = true)) {
                    // A missing crashType defaults to 0, which takes the else branch.
                    val crashType = CyrirenUtil.asInt(arg.getArguments().get("crashType"), 0)
                    when (crashType) {
                        // 100 and 101 go to the crash helper; any other value throws the
                        // NullPointerException in triggerTestCrash on its own thread.
                        100 -> BuglyHelper.triggerJavaCrash()
                        101 -> BuglyHelper.triggerNativeCrash()
                        else -> Thread(::triggerTestCrash).start()
                    }
                } else if ("sns.action.add_widget".equals(action, ignoreCase = true)) {
                    val type = CyrirenUtil.asInt(arg.getArguments().get("type"), 0)
                    // The integer type from Dart goes unchanged to the widget helper, with 0 when
                    // absent.
                    AppWidgetHelper.installWidgetFromDartType(context, type)
                } else if ("sns.action.create_shortcut".equals(action, ignoreCase = true)) {
                    CyrirenUtil.asString(arg.getArguments().get("name"), "PUBG MOBILE Club")
                } else {
                    AppLog.info(com.alletia.flutter.audio.NativeApiImpl.Companion.TAG, "notifyPublishEvent sendBroadcast other ac:$action")
                }
            }
        } catch (e: Exception) {
            // Any Exception from the branches above is logged with the arguments rather than
            // passed back to the bridge.
            AppLog.error(
                    com.alletia.flutter.audio.NativeApiImpl.Companion.TAG,
                    "sendBroadcast error arg=" + arg.getArguments() + " e=" + e,
            )
        }
    }

    override fun handleCall(c: Bridge.Call2?): Bridge.Call2? {
        // A null call or null argument map yields null, the same result as an unrecognised action.
        val args = c?.getArguments() ?: return null
        val actionObj = args["action"]
        if (actionObj is String) {
            if ("sns.action.CHECK_CAN_DRAW_OVERLAYS".equals(actionObj as String, ignoreCase = true)) {
                val res = java.util.HashMap<String, Any?>()
                val resContent = java.util.HashMap<Any, Any?>()
                // Every reply here has the same shape: an outer map whose "content" entry holds
                // the result map, converted by Bridge.Call2.fromMap.
                res["content"] = resContent
                val canDraw = OverlayPermission.canDrawOverlays(context)
                resContent["can_draw_overlays"] = canDraw
                return Bridge.Call2.fromMap(res)
            } else if ("pkg_installed".equals(actionObj as String, ignoreCase = true)) {
                val res2 = java.util.HashMap<String, Any?>()
                val pkgMap = java.util.HashMap<Any, Any?>()
                res2["content"] = pkgMap
                // The reply's content is keyed by the queried package name, e.g. {"content":
                // {"com.example.app": true}}.
                val targetPkg = args["pkg"] as String
                val packageManager = context.getPackageManager()
                pkgMap[targetPkg] = isPackageInstalled(targetPkg, packageManager)
                return Bridge.Call2.fromMap(res2)
            } else if ("sns.action.NEED_REQ_SHORTCUT_PERM".equals(actionObj as String, ignoreCase = true)) {
                val res3 = java.util.HashMap<String, Any?>()
                val resContent = java.util.HashMap<Any, Any?>()
                res3["content"] = resContent
                // Below API 26 the answer is false without consulting DeviceUtils.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    val needReqPerm = DeviceUtils.isReqShortcutPermForWidget(context)
                    resContent["b_result"] = needReqPerm
                } else {
                    resContent["b_result"] = false
                }
                return Bridge.Call2.fromMap(res3)
            } else if ("sns.action.CHECK_IS_MIUI".equals(actionObj as String, ignoreCase = true)) {
                val res4 = java.util.HashMap<String, Any?>()
                val resContent = java.util.HashMap<Any, Any?>()
                res4["content"] = resContent
                val isMIUI : Boolean = SystemUtil.isMiui()
                resContent["b_result"] = isMIUI
                return Bridge.Call2.fromMap(res4)
            } else if ("sns.action.GO_TO_SHORTCUT_PERM_SETTING".equals(actionObj as String, ignoreCase = true)) {
                val res5 = java.util.HashMap<String, Any?>()
                val resContent = java.util.HashMap<Any, Any?>()
                res5["content"] = resContent
                val currentActivity = activity
                // Needs both API 26 or later and an activity; otherwise it reports false without
                // opening anything.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && currentActivity != null) {
                    val succ = SystemUtil.openPermissionSettings(currentActivity)
                    resContent["b_result"] = succ
                } else {
                    resContent["b_result"] = false
                }
                return Bridge.Call2.fromMap(res5)
            }
        }
        return null
    }

    override fun closeActivity() {
        // Finishes only an activity supplied at construction; with an application context nothing
        // happens.
        activity?.let {
            it.finish()
        }
    }

    override fun dispose() {
    }

    companion object {
        private const val TAG = "NativeApiImpl"
    }
}
