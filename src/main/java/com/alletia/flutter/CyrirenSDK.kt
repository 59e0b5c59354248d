/*
 * Forwards game-side requests to CyrirenBGService as Intents sent with startService. Each Intent
 * carries an action string, and most carry a route URL under the "init_router" extra. The static
 * event method parses a JSON command and dispatches on its "action" to launchClub, the private
 * send helpers, gameLogout or gameStart. Routes first pass through appendNotchParam, which fills
 * in a missing gcId or gcKey from manifest meta-data and appends device and time parameters. A
 * companion-held ServiceConnection keeps the bound CyrirenSdk proxy in sdkService: launchClub and
 * enter_game_lobby bind it, gameLogout unbinds it, and isInClub queries it.
 */
package com.alletia.flutter

import android.app.Activity
import android.app.ActivityManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.text.TextUtils
import android.util.Log

import androidx.annotation.Keep

import com.alletia.common.log.Logger2
import com.alletia.flutter.engine.AssetsInfo
import com.alletia.flutter.im.CyrirenBGService
import com.alletia.flutter.im.CyrirenSdk
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.iswitch.SwitchBit
import com.alletia.cyriren.utils.report.TDMReportUtil
import com.tdatamaster.tdm.TDataMaster

import app.cyriren.util.UserManager
import lib.shared.core.display.notch.NotchHelper

import io.flutter.embedding.android.FlutterActivity

import java.util.Locale

import org.json.JSONObject

/**
 * The constructor is private, so the companion's instance is the only object, and the static entry
 * points reach the private helpers through it.
 */
class CyrirenSDK private constructor() {

    /**
     * Stores the game URL in UserManager, then asks CyrirenBGService to preload resources.
     * LaunchResultCallback opens the URL only if preloading reports success. For example, url
     * "a?x=1" with pageQuery "y=2" becomes "a?x=1&y=2". Any exception is logged and swallowed.
     */
    fun launchSdkPage(context: Context, url: String?) {
        try {
            // The saved route query is appended only when there is one.
            val gameUrl = SNSFlutterActivity.pageQuery?.takeIf { it.isNotEmpty() }?.let { String.format("%s&%s", url, it) } ?: url.orEmpty()
            UserManager.instance.init(gameUrl)
            CyrirenBGService.preloadResources(context, LaunchResultCallback(context, gameUrl))
        } catch (t: Throwable) {
            Log.e(TAG, "launchSdkPage e:$t")
        }
    }

    /**
     * Returns oldUrl with these additions: gcId and gcKey from the manifest when they are absent
     * or blank, then androidVersion, targetSdVer and ts, and notchWidth when it is positive. The
     * notch is measured only for an Activity context; any other context gives 0, so no notchWidth
     * is added. An exception while reading meta-data is swallowed, and the device parameters are
     * still appended.
     */
    private fun appendNotchParam(context: Context, oldUrl: String?): String {
        val notchWidth = if (context is Activity) NotchHelper.getNotchWidth(context) else 0
        Logger2.info(TAG, "appendNotchParam context = $context, notchWidth =  $notchWidth")
        val uri = Uri.parse(oldUrl)
        val builder = uri.buildUpon()
        var gcId = uri.getQueryParameter("gcId")
        // A blank value counts as missing. appendQueryParameter adds rather than replaces, so a
        // blank gcId or gcKey is dropped from the query, the rest kept as sent, before the new one
        // is added.
        val needGcId = gcId == null || gcId.isBlank()
        var gcKey = uri.getQueryParameter("gcKey")
        val needGcKey = gcKey == null || gcKey.isBlank()
        try {
            val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // Without meta-data the original query, including any blank gcId or gcKey, is kept as
            // it is and no manifest values are added.
            if (appInfo.metaData != null) {
                uri.encodedQuery?.let { query ->
                    builder.encodedQuery(query.split("&").filterNot {
                        val key = it.substringBefore("=")
                        (needGcId && key == "gcId") || (needGcKey && key == "gcKey")
                    }.joinToString("&"))
                }
                if (needGcId) {
                    // GameId may be declared as a string or as an integer. An empty or absent
                    // string falls back to getInt, which gives 0 for a missing key, so gcId
                    // becomes "0".
                    gcId = appInfo.metaData.getString("GCloud.GCloud.GameId", "")
                    if (TextUtils.isEmpty(gcId)) {
                        gcId = appInfo.metaData.getInt("GCloud.GCloud.GameId").toString()
                    }
                    builder.appendQueryParameter("gcId", gcId)
                }
                if (needGcKey) {
                    gcKey = appInfo.metaData.getString("GCloud.GCloud.GameKey", "")
                    // If no string GameKey is declared, the parameter is added with an empty
                    // value, as "gcKey=".
                    builder.appendQueryParameter("gcKey", gcKey)
                }
            }
        } catch (ignore: Throwable) {
        }
        builder.appendQueryParameter("androidVersion", Build.VERSION.SDK_INT.toString())
                .appendQueryParameter("targetSdVer", context.applicationInfo.targetSdkVersion.toString())
                .appendQueryParameter("ts", System.currentTimeMillis().toString())

        if (notchWidth > 0) builder.appendQueryParameter("notchWidth", notchWidth.toString())
        return builder.build().toString()
    }

    /**
     * Like every sender here, a failure from startService is only logged, so the caller gets no
     * signal that the action was not delivered.
     */
    private fun sendAuthInfoChange(context: Context, url: String) {
        val serviceIntent = Intent(context, CyrirenBGService::class.java)
        serviceIntent.action = "auth_info_change"
        serviceIntent.putExtra(PARAM_KEY_URL, appendNotchParam(context, url))
        try {
            context.startService(serviceIntent)
        } catch (ignore: Throwable) {
            Log.e(TAG, "", ignore)
        }
    }

    /**
     * Unlike the other senders, this one carries two URLs: authInfo, decorated by
     * appendNotchParam, under "init_router", and gameUrl, unchanged, under "url". The event
     * dispatcher binds the service just before calling this.
     */
    private fun sendEnterGameLobby(context: Context, authInfo: String, gameUrl: String?) {
        val serviceIntent = Intent(context, CyrirenBGService::class.java)
        serviceIntent.action = "enter_game_lobby"
        serviceIntent.putExtra(PARAM_KEY_URL, appendNotchParam(context, authInfo))
        serviceIntent.putExtra("url", gameUrl)
        try {
            context.startService(serviceIntent)
        } catch (ignore: Throwable) {
            Log.e(TAG, "", ignore)
        }
    }

    /**
     * Send a game activity lifecycle event to the background service
     *
     * @param ctx game activity context
     * @param event activity lifecycle event
     */
    private fun sendGameActivityLifecycle(ctx: Context, event: String) {
        // No route is attached, so appendNotchParam is not called for lifecycle events.
        val serviceIntent = Intent(ctx, CyrirenBGService::class.java)
        // The lifecycle event is sent as is under "extra", where GameLaunchEventReporter reads it.
        serviceIntent.putExtra("extra", event)
        serviceIntent.action = "game_activity_lifecycle"
        try {
            ctx.startService(serviceIntent)
        } catch (ignore: Throwable) {
            Log.e(TAG, "", ignore)
        }
    }

    /**
     * Toggle (show/hide) game danmu
     *
     * @param context game activity context
     * @param authInfo auth info route
     * @param show whether to show danmu
     */
    private fun sendToggleDanmu(context: Context, authInfo: String, show: Boolean) {
        // Hiding is skipped when no ":plugin" process of this app is running, so the service is
        // not started only to close something that is not shown. Showing always sends.
        if (!show) {
            if (!isClubRunning(context)) {
                Log.d(TAG, "closeVideoWindow club is not running")
                return
            }
        }
        val serviceIntent = Intent(context, CyrirenBGService::class.java)
        serviceIntent.putExtra("show_flag", show)
        serviceIntent.putExtra(PARAM_KEY_URL, appendNotchParam(context, authInfo))
        serviceIntent.action = "show_danmu_toggle"
        try {
            context.startService(serviceIntent)
        } catch (ignore: Throwable) {
            Log.e(TAG, "", ignore)
        }

    }

    /**
     * Send message to the background service to query live status
     *
     * @param context game activity context
     * @param authInfo auth info route
     * @param show whether to show
     */
    private fun queryLiveStatus(context: Context, authInfo: String, show: Boolean) {
        // Sends the same extras as sendToggleDanmu, show_flag plus the decorated route, but
        // without the running-process check, so it sends whatever the flag is.
        val serviceIntent = Intent(context, CyrirenBGService::class.java)
        serviceIntent.putExtra("show_flag", show)
        serviceIntent.putExtra(PARAM_KEY_URL, appendNotchParam(context, authInfo))
        serviceIntent.action = "query_live_status"
        try {
            context.startService(serviceIntent)
        } catch (ignore: Throwable) {
            Log.e(TAG, "", ignore)
        }
    }

    /**
     * Called by serviceConnection with the binder proxy on connect and with null on disconnect.
     * The field it writes lives in the companion, so every caller sees the same value.
     */
    fun setService(service: CyrirenSdk?) {
        sdkService = service
    }

    companion object {

        val instance = CyrirenSDK()
        private const val TAG = "CyrirenSDK"
        /**
         * Extra key under which most actions carry their route URL.
         */
        private const val PARAM_KEY_URL = "init_router"

        /**
         * Null until onServiceConnected runs, and again after a disconnect or gameLogout. isInClub
         * reads it.
         */
        private var sdkService: CyrirenSdk? = null
        /**
         * A single connection object, so the same object is passed to bindService in launchClub
         * and enter_game_lobby and to unbindService in gameLogout.
         */
        private val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                instance.setService(CyrirenSdk.Stub.asInterface(service))
                Logger2.debug(TAG, "cyriren onServiceConnected ")
            }

            override fun onServiceDisconnected(name: ComponentName) {
                instance.setService(null)
                Logger2.debug(TAG, "cyriren onServiceDisconnected ")
            }
        }

        /**
         * Sends action "game_start" with the status stored as a boolean extra under PARAM_KEY_URL.
         */
        @Keep
        @JvmStatic
        fun gameStart(context: Context, status: Boolean) {
            val serviceIntent = Intent(context, CyrirenBGService::class.java)
            serviceIntent.putExtra(PARAM_KEY_URL, status)
            serviceIntent.action = "game_start"
            try {
                context.startService(serviceIntent)
            } catch (ignore: Throwable) {
                Log.e(TAG, "", ignore)
            }
        }

        /**
         * Clears sdkService right after unbinding instead of waiting for onServiceDisconnected, so
         * isInClub returns false at once. If unbinding throws, sdkService keeps its value and the
         * logout Intent is not sent.
         */
        @Keep
        @JvmStatic
        fun gameLogout(context: Context) {
            val serviceIntent = Intent(context, CyrirenBGService::class.java)
            serviceIntent.action = "logout"
            try {
                CyrirenBGService.unbindService(context.applicationContext, serviceConnection)
                sdkService = null
                context.startService(serviceIntent)
            } catch (ignore: Throwable) {
                Log.e(TAG, "", ignore)
            }
        }

        /**
         * Binds the service, reports a launch_club event, adds device and widget parameters,
         * decorates the route with appendNotchParam and sends action "launch_club". A null context
         * throws at the !! and the whole launch is logged and dropped. The report step and the
         * parameter step each have their own try, so a failure in either leaves url as it was and
         * the launch still proceeds.
         */
        @Keep
        @JvmStatic
        fun launchClub(context: Context?, initialRoute: String?) {
            try {
                Log.i(TAG, "cyriren launchClub ")
                CyrirenBGService.bindService(context!!.applicationContext, serviceConnection)

                var url = initialRoute
                // An empty or null route becomes the root "/".
                if (url.isNullOrEmpty()) {
                    url = "/"
                }

                try {
                    val uri = Uri.parse(url)
                    val openId = UserManager.instance.parseOpenId(uri)
                    val gameScene = uri.getQueryParameter("game_scene")
                    val path = uri.path

                    // For the route "/club?game_scene=2", data maps game_scene to "2" and path to
                    // "/club", and its toString becomes the event's desc.
                    val data = HashMap<String, String>()
                    data["game_scene"] = gameScene ?: "not_exist"
                    data["path"] = path ?: "not_exist"

                    val event = HashMap<String, String>()
                    // When the route lacks these parameters, env defaults to "1" and scence to
                    // "not_set".
                    val env = uri.getQueryParameter("env") ?: "1"
                    val scence = uri.getQueryParameter("game_scene") ?: "not_set"

                    event["openid"] = openId ?: "not_exist"
                    event["desc"] = data.toString()
                    event["name"] = "launch_club"
                    event["env"] = env
                    event["scence"] = scence
                    event["sdk_version"] = UserManager.instance.appVersion
                    event["hotfix_app_so_version"] = UserManager.instance.hotfixSoVersion

                    Log.i(TAG, "cyriren launchClub gameScene:$gameScene path:$path")
                    Uri.parse(url)
                    TDataMaster.getInstance().reportEvent(15208, "ei", event)
                } catch (e: Throwable) {
                    Log.e(TAG, "", e)
                }

                try {
                    val builder = Uri.parse(url).buildUpon()
                            .appendQueryParameter("widget", AppWidgetHelper.getInstalledWidgetTypes(context).toString())
                            .appendQueryParameter("manu", Uri.encode(Build.MANUFACTURER))
                            .appendQueryParameter("brand", Uri.encode(Build.BRAND))
                            .appendQueryParameter("model", Uri.encode(Build.MODEL))
                            .appendQueryParameter("sysLang", Uri.encode(Locale.getDefault().language))
                            .appendQueryParameter("sdkInt", Build.VERSION.SDK_INT.toString())

                    // isRequestPinAppWidgetSupported exists only from API level 26 (O), so on
                    // older devices widgetPin is omitted rather than sent as "0".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
                        builder.appendQueryParameter("widgetPin",
                                if (!appWidgetManager.isRequestPinAppWidgetSupported()) "0" else "1")
                    }
                    // url is reassigned only when the whole builder chain succeeds.
                    url = builder.build().toString()
                } catch (ignore: Throwable) {
                    ignore.printStackTrace()
                    Logger2.error(TAG, "", ignore)
                }
                val serviceIntent = Intent(context, CyrirenBGService::class.java)
                serviceIntent.putExtra(PARAM_KEY_URL, instance.appendNotchParam(context, url))
                serviceIntent.action = "launch_club"
                context.startService(serviceIntent)
            } catch (e: Throwable) {
                Log.e(TAG, "launchClub err", e)
            }

        }

        /**
         * Uses the same action as requestInstallWidget but sends no widget_type extra. Only the
         * scene and the decorated route travel with it.
         */
        @Keep
        @JvmStatic
        fun requestInstallFriendWidget(context: Context, initialRoute: String, gameScene: String) {
            val serviceIntent = Intent(context, CyrirenBGService::class.java)
            serviceIntent.action = "pin_widget_request"
            serviceIntent.putExtra("game_scene", gameScene)
            serviceIntent.putExtra(PARAM_KEY_URL, instance.appendNotchParam(context, initialRoute))
            try {
                context.startService(serviceIntent)
            } catch (ignore: Throwable) {
                Log.e(TAG, "", ignore)
            }
        }

        /**
         * Request to install widget
         */
        @Keep
        @JvmStatic
        fun requestInstallWidget(context: Context, widgetType: Int, initialRoute: String?, scene: String) {
            // A null route is turned into "" before decoration, so the service still receives the
            // device and time parameters.
            val serviceIntent = Intent(context, CyrirenBGService::class.java)
            serviceIntent.action = "pin_widget_request"
            serviceIntent.putExtra("widget_type", widgetType)
            serviceIntent.putExtra("game_scene", scene)
            serviceIntent.putExtra(PARAM_KEY_URL, instance.appendNotchParam(context, initialRoute ?: ""))
            try {
                context.startService(serviceIntent)
            } catch (ignore: Throwable) {
                Log.e(TAG, "", ignore)
            }

        }

        /**
         * Handles a JSON command such as {"action":"toggle_danmu","authInfo":"/x","status":false}.
         * That example calls sendToggleDanmu with show false, which first checks isClubRunning.
         * getString throws when "action" is missing, and the catch logs the raw JSON. For absent
         * fields, optString gives "" and optBoolean gives false. Unknown actions do nothing.
         */
        @Keep
        @JvmStatic
        fun event(context: Context, cmdJson: String) {
            try {
                val target = JSONObject(cmdJson)
                val action = target.getString("action")
                Logger2.info(TAG, "event action=$action")
                when (action) {
                    "launch_club" -> launchClub(context, target.optString("authInfo"))
                    "auth_info_change" -> instance.sendAuthInfoChange(context, target.optString("authInfo"))
                    "game_activity_lifecycle" -> instance.sendGameActivityLifecycle(context, target.optString("event"))
                    "toggle_danmu" -> instance.sendToggleDanmu(context, target.optString("authInfo"),
                            target.optBoolean("status"))
                    "toggle_live_entry" -> instance.queryLiveStatus(context, target.optString("authInfo"),
                            target.optBoolean("status"))
                    "logout" -> gameLogout(context)
                    "enter_game_lobby" -> {
                        // Binds through the application context, the same context gameLogout uses
                        // to unbind.
                        val applicationContext = context.applicationContext
                        CyrirenBGService.bindService(applicationContext, serviceConnection)
                        instance.sendEnterGameLobby(context, target.optString("authInfo"), target.optString("url"))
                    }
                    "game_start" -> {
                        Logger2.info(TAG, "game_start status=" + target.optBoolean("status"))
                        gameStart(context, target.optBoolean("status"))
                    }
                }
            } catch (ignore: Throwable) {
                Log.e(TAG, "native received event with error: $cmdJson", ignore)
            }

        }

        /**
         * Starts SNSFlutterActivity on a new Flutter engine with the given route. Routes that
         * start with "/" get is_override_transition. When the LAUNCH_SDK switch is on, the time
         * elapsed since UserManager's timestamp is reported. assets is only logged.
         */
        @JvmStatic
        fun startFlutterActivity(initialRoute: String, context: Context, assets: AssetsInfo?) {
            Logger2.info(TAG, "no cached engine")
            val intent = FlutterActivity.NewEngineIntentBuilder(SNSFlutterActivity::class.java)
                    .initialRoute(initialRoute)
                    .build(context)

            if (!TextUtils.isEmpty(initialRoute) && initialRoute.startsWith("/")) {
                intent.putExtra("is_override_transition", true)
            }

            // Keep the route's query for SNSFlutterActivity
            val uri = Uri.parse(initialRoute)
            // pageQuery becomes null when the route has no query, and then launchSdkPage uses its
            // url alone.
            SNSFlutterActivity.pageQuery = uri.encodedQuery
            intent.addFlags(0x00010000)
            if (context !is Activity) {
                // Without an Activity context there is no task to join, so Android requires
                // FLAG_ACTIVITY_NEW_TASK to start an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            val switchMgr = PBConfigMgr.instance
            if (switchMgr.isSwitchOn(SwitchBit.LAUNCH_SDK)) {
                val data = HashMap<String, String>()
                data["name"] = "launch_sdk"
                // For example, a timestamp of 1000 and a current time of 3500 give a duration of
                // "2500" milliseconds.
                data["duration"] = (System.currentTimeMillis() - UserManager.instance.timestamp).toString()
                TDMReportUtil.reportEvent3("ei", data)
            }

            Logger2.warn(TAG, "start SNSFlutterActivity " + assets?.localAssetsPath)
            context.startActivity(intent)
        }

        @Keep
        @JvmStatic
        fun getInstalledWidgetType(context: Context): Int {
            // Returns AppWidgetHelper's value, or 0 when it throws.
            return try {
                AppWidgetHelper.getInstalledWidgetTypes(context)
            } catch (e: Throwable) {
                Log.e(TAG, "getInstalledWidgetType", e)
                0
            }

        }

        /**
         * Check whether club is running
         */
        @Keep
        @JvmStatic
        fun isClubRunning(context: Context): Boolean {
            // Club counts as running when any running process with this app's uid has a name
            // ending in ":plugin". An exception, such as runningAppProcesses returning null, is
            // logged and gives false.
            try {
                val myUid = Process.myUid()
                val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                for (process in manager.runningAppProcesses) {
                    if (process.uid == myUid) {
                        val processName = process.processName
                        if (processName.endsWith(":plugin")) {
                            return true
                        }
                    }
                }
            } catch (ignore: Throwable) {
                Log.e(TAG, "", ignore)
            }

            return false
        }

        @Keep
        @JvmStatic
        fun isInClub(context: Context): Boolean {
            try {
                // Asks the bound proxy's isEnabled. Returns false when nothing is bound or when
                // the remote call throws, for example after the service's process has died.
                return sdkService?.isEnabled() ?: false
            } catch (t: Throwable) {
                Log.e(TAG, "isInClub", t)
            }

            return false
        }
    }
}
