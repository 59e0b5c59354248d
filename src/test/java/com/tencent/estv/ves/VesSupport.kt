package com.tencent.estv.ves

import android.app.Activity
import android.content.Intent
import android.os.Build
import backend.BackendStandIn
import com.tencent.box.trackLite.Track
import com.tencent.estv.ves.host.PluginManagerWrap
import com.tencent.estv.ves.manager.InitState
import com.tencent.estv.ves.manager.gamecaller.AndroidCaller
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import awaitMain
import zipOf
import java.security.MessageDigest

/** A plugin zip as the SDK fetches it and Shadow installs it: config.json (version, parts) and the part's apk. */
fun pluginZip(version: Long) = zipOf("config.json" to """{"version":$version,"plugins":[{"partKey":"shadow-app","apkName":"plugin.apk"}]}""",
    "plugin.apk" to "plugin $version")

/** A skin zip: its app_config.json, with its build time as its version. */
fun skinZip(buildTime: Long) = zipOf("app_config.json" to """{"build_time":$buildTime,"game_bundle_id":"none"}""")

fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Serves [bytes] at [path]; returns the update config that names them (url, SHA-256, version). */
fun BackendStandIn.serve(path: String, bytes: ByteArray, ver: Long, hash: String = sha256(bytes)): String {
    reply(path, MockResponse().setBody(Buffer().write(bytes)))
    return JSONObject(mapOf("url" to "${url()}/$path", "hash" to hash, "ver" to ver)).toString()
}

/** A skin 9 update config with a patch from skin 7 that is a zip cut short (its SHA-256 still matches). */
fun BackendStandIn.skinWithBrokenPatch(): String {
    val patch = zipOf("skin.patch" to (0 until 300).joinToString("") { sha256(byteArrayOf(it.toByte())) }).let { it.copyOf(it.size / 2) }
    return JSONObject(serve("estv/skin9.zip", skinZip(9), 9)).put("patch", JSONObject(serve("estv/skin.patch", patch, 7))).toString()
}

/**
 * The server's side of an init: the auth reply (result, and in config_key the switches and the
 * plugin and skin update configs) and one product's tab list.
 */
fun BackendStandIn.giveVes(plugin: String, skin: String, switches: Map<String, String> = mapOf("box_switch" to "1"),
                           result: Int = 0, tabs: String = """[{"name":"home","tab_id":"1"}]""") {
    val configKey = switches + mapOf("android_ves_plugin_update_cfg" to plugin, "ios_res_cfg" to skin)
    reply("v1/core/auth", JSONObject(mapOf("result" to result, "data" to mapOf("auth_token" to "a1", "refresh_token" to "r1",
        "config_key" to configKey))).toString())
    reply("v1/tvservice/get_tab_list", """{"result":0,"data":{"product_tab_list":[{"product_id":"p1","tab_list":$tabs}]}}""")
}

/** The game's init parameters for [openId]. */
fun initJson(openId: String = "o1", adultType: String = "1") =
    """{"appId":"a1","openId":"$openId","gameUid":"u1","sdkAppId":"s1","secretKey":"k1","nickName":"n","model":"m 1","accountType":"1","adultType":"$adultType"}"""

/**
 * Plays the device and the game for the SDK: the device is a 64-bit arm phone; the game (an
 * Android-native engine) takes the SDK's messages on AndroidCaller. The SDK's singletons outlive a
 * test in this JVM, unlike a process: its state and plugin manager start over here.
 */
class VesGame {
    val messages = ArrayList<String>()

    init {
        ReflectionHelpers.setStaticField(Build::class.java, "CPU_ABI", "arm64-v8a")
        InitState.curState = InitState.UNINITIALIZED
        ReflectionHelpers.setStaticField(PluginManagerWrap::class.java, "INSTANCE", null)
        AndroidCaller.getInstance().setCallBack { messages.add(it) }
    }

    /** The game inits the SDK from [activity] with [params]; returns the type-3 message it got. */
    fun init(activity: Activity, params: String = initJson()): JSONObject {
        val before = messages.size
        VESSDKFacade.init(activity, params, 3)
        awaitMain(20_000) { messages.size > before }
        return JSONObject(messages[before])
    }

    /** Init set up the process-wide tracker on this test's app: it forgets it, as a new process would. */
    fun stop() {
        if (Track.getInstance().initialized) Track.getInstance().destroy()
    }

    /** Waits for the next request that the SDK starts the plugin's process service with. */
    fun pluginRequest(): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var request: Intent? = null
        awaitMain { app.nextStartedService?.also { request = it } != null }
        return request!!
    }
}
