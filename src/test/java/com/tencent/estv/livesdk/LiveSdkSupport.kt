package com.tencent.estv.livesdk

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.IInterface
import android.os.Looper
import android.os.Parcel
import backend.BackendStandIn
import com.tencent.box.trackLite.Track
import com.tencent.estv.host.PluginManagerWrap
import com.tencent.estv.livesdk.gameproc.ESTPluginManager
import com.tencent.estv.livesdk.gameproc.gamecaller.IResult
import com.tencent.estv.livesdk.pluginproc.InitData
import com.tencent.estv.livesdk.pluginproc.InitState
import com.tencent.estv.livesdk.service.ESTPluginStarter
import com.tencent.estv.livesdk.service.PluginProcessService
import com.tencent.estv.livesdk.utils.CallFilter
import com.tencent.estv.shadow.common.whitelist.PluginCallback
import com.tencent.estv.shadow.common.whitelist.PluginDataHolder
import com.tencent.estv.ves.host.manager.FastPluginManager
import com.tencent.estv.ves.pluginZip
import com.tencent.estv.ves.serve
import com.tencent.estv.ves.skinZip
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import awaitMain

/**
 * Plays the device, the game and the plugin for the SDK's livesdk side: the device is a 64-bit arm
 * phone; the game (an Android-native engine, type 3) inits from its activity and hears the SDK on
 * an observer of `getGameCallSubject()`; the plugin calls the game through PluginDataHolder. The
 * SDK's singletons outlive a test in this JVM, unlike its processes: they start over here.
 */
class LiveGame(private val backend: BackendStandIn) {
    /** The messages the game heard, oldest first. */
    val messages = ArrayList<String>()

    /** How the game answers a message; by default it does not. */
    var answer: (String, IResult) -> Unit = { _, _ -> }

    init {
        ReflectionHelpers.setStaticField(Build::class.java, "CPU_ABI", "arm64-v8a")
        InitState.curState = InitState.UNINITIALIZED
        InitData.getInstance().popupWinCfg = null
        ReflectionHelpers.setField(ESTPluginStarter.getInstance(), "mPluginController", null)
        // As on a device, unbinding a connection doesn't call its onServiceDisconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false)
        ReflectionHelpers.setStaticField(PluginManagerWrap::class.java, "INSTANCE", null)
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(CallFilter::class.java, "LAST_CALLS").clear()
    }

    /**
     * The server's side of an init: the auth reply (its config_key: [switches], and the plugin and
     * skin update configs for the zips it serves), the popup config and one product's tabs.
     */
    fun giveServer(switches: Map<String, String> = mapOf("box_switch" to "1", "popup_win_switch" to "1"),
                   pluginVersion: Long = 2, popup: String? = """{"title":"Tonight's final"}""",
                   skin: String = backend.serve("estv/skin.zip", skinZip(7), 7)) {
        val configKey = switches + mapOf("android_flutter_plugin_update_cfg" to backend.serve("estv/plugin.zip", pluginZip(pluginVersion), pluginVersion),
            "ios_res_cfg" to skin)
        backend.reply("v1/core/auth", JSONObject(mapOf("result" to 0, "data" to mapOf("auth_token" to "a1", "refresh_token" to "r1",
            "config_key" to configKey))).toString())
        backend.reply("v1/tvservice/get_popup_win_cfg", if (popup == null) """{"result":1}""" else """{"result":0,"data":$popup}""")
        backend.reply("v1/tvservice/get_tab_list", """{"result":0,"data":{"product_tab_list":[{"product_id":"p1","product_switch":1,"tab_list":[{"tab_id":"1","name":"home"}]}]}}""")
    }

    /** The game inits the SDK from [activity] and listens; returns the first message it heard. */
    fun init(activity: Activity, params: String = initJson()): JSONObject {
        val before = messages.size
        ESTPluginManager.init(activity, params, 3)
        ESTPluginManager.getGameCallSubject()!!.registerObserver { json, result ->
            messages += json
            answer(json, result)
        }
        awaitMain(20_000) { messages.size > before }
        return JSONObject(messages[before])
    }

    /** The plugin sends [json] to the game engine; returns the answer it got. */
    fun pluginCallsGame(json: String) = pluginCall { PluginDataHolder.getInstance().callGameEngine(json, it) }

    /** The plugin runs the game function [key] with [params] in the game's process; returns the answer it got. */
    fun pluginCallsFunction(key: String, params: String) = pluginCall { PluginDataHolder.getInstance().callGameProcess(key, params, it) }

    private fun pluginCall(call: (PluginCallback) -> Unit): Pair<Int, String> {
        var result: Pair<Int, String>? = null
        call(PluginCallback { code, msg -> result = code to msg })
        awaitMain { result != null }
        return result!!
    }

    /** Waits for the next request with [action] that the SDK starts a plugin process service (Shadow's) with. */
    fun pluginRequest(action: String = FastPluginManager.ACTION_START_ACTIVITY): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var request: Intent? = null
        awaitMain { generateSequence { app.nextStartedService }.firstOrNull { it.action == action }?.also { request = it } != null }
        return request!!
    }

    /** The SDK's service goes away, as when its process dies: Android tells the game's connection. */
    fun serviceDies() {
        val app = RuntimeEnvironment.getApplication()
        ReflectionHelpers.getField<ServiceConnection>(ESTPluginStarter.getInstance(), "mServiceConnection")
            .onServiceDisconnected(ComponentName(app, PluginProcessService::class.java))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Init set up the process-wide tracker on this test's app: it forgets it, as a new process would. */
    fun stop() {
        if (Track.getInstance().initialized) Track.getInstance().destroy()
    }

    companion object {
        /** The game's init parameters for [openId] (the nickname base64, as the SDK reads it). */
        fun initJson(openId: String = "o1") =
            """{"appId":"a1","openId":"$openId","gameUid":"u1","sdkAppId":"s1","secretKey":"k1","nickName":"bmljaw==","model":"m 1","areaId":"1","partition":"2","accountType":"1","adultType":"1"}"""
    }
}

/** [local]'s binder as another process sees it: its calls are marshalled through Parcels (the proxy). */
class Remote(private val local: Binder) : Binder() {
    override fun queryLocalInterface(descriptor: String): IInterface? = null

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.setDataPosition(0)
        return local.transact(code, data, reply, flags)
    }
}
