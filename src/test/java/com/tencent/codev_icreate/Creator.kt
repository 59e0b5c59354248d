package com.tencent.codev_icreate

import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import backend.BackendStandIn
import com.tencent.codev_icreate.config.GlobalConfig
import com.tencent.icreate.render_register.ICreateRegister
import java.io.File
import org.json.JSONObject
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * The game's part: it loads its engine library, whose stand-in logs each call the creator makes
 * into the game, and it has a player logged in.
 */
object Game {
    init {
        System.loadLibrary("UE4")
    }

    fun login(userId: String, userType: String) {
        System.setProperty("ue4.login_user_id", userId)
        System.setProperty("ue4.login_user_type", userType)
    }

    /** The data of each [name] call so far, oldest first. */
    fun heard(name: String) = ShadowLog.getLogsForTag("UE4").map { it.msg }.filter { it.startsWith("$name ") }.map { it.substringAfter(' ') }
}

/** The creator's backend as the test gives it: the server clock, a token, the SDK config, reports. */
fun BackendStandIn.creatorServer(config: String = "{}") {
    reply("isdk/api/get_server_time", """{"status":0,"data":{"t":1700000000}}""")
    reply("isdk/api/token_refresh", """{"status":0,"data":{"token":"tk","timeout":7200.0}}""")
    reply("iproxy/api/get_config", """{"status":0,"data":$config}""")
    reply("iproxy/api/codev_data_report", """{"status":0}""")
}

/** The requests to [api] so far, each as its JSON body. */
fun BackendStandIn.bodies(api: String) =
    requests().filter { it.path!!.substringBefore('?') == "/$api" }.map { JSONObject(it.body.clone().readUtf8()) }

/** A game clip of [ms] milliseconds at [path] (written unless [write] is false), whose length and size the platform reads. */
fun clip(path: String, ms: Int = 10_000, write: Boolean = true): String {
    if (write) File(path).apply { parentFile!!.mkdirs() }.writeText("the game's clip")
    val source = DataSource.toDataSource(path)
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DURATION, "$ms")
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_WIDTH, "1280")
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_HEIGHT, "720")
    return path
}

/**
 * The creator's singletons outlive a test in this JVM, unlike a process: they forget the last
 * test's set-up, token and config here. [licensed] starts the test behind the Light licence check
 * (the Light SDK stands registered, as a licensed install leaves it); no licence ships.
 */
fun forgetLastCreator(licensed: Boolean) {
    fun set(owner: Class<*>, name: String, value: Any?) =
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    set(CodeVICreator::class.java, "hasInit", false)
    set(CodeVICreator::class.java, "codeVDialog", null)
    set(Class.forName("com.tencent.icreate_network.auth.AuthHandler"), "updateTimeMs", 0L)
    set(ICreateRegister::class.java, "hasRegister", licensed)
    GlobalConfig.isEnableSDK = true
    GlobalConfig.isOnlyBaseTemplate = false
}
