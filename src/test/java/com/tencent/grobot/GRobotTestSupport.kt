package com.tencent.grobot

import Android
import android.app.Activity
import backend.BackendStandIn
import com.tencent.grobot.api.CoreActivity
import com.tencent.grobot.api.GRobot
import com.tencent.grobot.api.common.ApiLog
import com.tencent.grobot.api.system.AppContexts
import com.tencent.grobot.api.system.Fonts
import com.tencent.grobot.biz.SessionBusiness
import com.tencent.grobot.biz.Sessions
import com.tencent.grobot.biz.xy.XYBaseBusiness
import com.tencent.grobot.sdkfix.PatchErrorGuard
import com.tencent.grobot.sdkfix.PatchManager
import com.tencent.grobot.sdkfix.impl.PatchLoader
import com.tencent.grobot.sdkfix.impl.PatchLog
import com.tencent.grobot.sdkfix.impl.PatchNative
import com.tencent.grobot.system.MultiProcessHelper
import com.tencent.up.nb.core.NBBaseFragment
import com.tencent.up.nb.core.resdownload.ResManager
import com.tencent.up.nb.core.utils.GlobalUtil
import md5
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog
import zipOf
import java.util.concurrent.atomic.AtomicBoolean

/** The game's player and the page that the tests open. */
const val GAME = "g1"
const val PLAYER = "o1"
const val PAGE = "p1"
const val PATH_ID = "${GAME}_$PAGE"

/** A page package as the SDK's builds make it: its config and its core and page bundles. */
val pagePackage: ByteArray = zipOf("module_config.json" to """{"moduleId":"assistant","title":"Assistant"}""",
    "vendor.android.js" to "// core", "index.android.js" to "// page", "star.png" to "png")

/**
 * The SDK's static state outlives a test in this JVM, unlike a process: it is forgotten here, with
 * the game's remote config.
 */
fun forgetGRobot() {
    fun set(owner: Class<*>, name: String, value: Any?) =
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    System.getProperties().stringPropertyNames().filter { it.startsWith("grobot.remote.") }.forEach { System.clearProperty(it) }
    set(GRobot::class.java, "impl", null)
    (GRobot::class.java.getDeclaredField("sdkFixInited").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
    AppContexts.cleanup()
    GRobot.setSdkInitExParams(GRobot.SdkInitExParams("", "", false))
    listOf("appContext", "sdkInfo", "activePatchDir").forEach { set(PatchManager::class.java, it, null) }
    set(PatchManager::class.java, "patchApplied", false)
    listOf("patchMeta", "appliedVersion", "patchedClassLoader").forEach { set(PatchLoader::class.java, it, null) }
    PatchNative::class.java.getDeclaredMethod("clearSoMap").apply { isAccessible = true }.invoke(null)
    set(PatchErrorGuard::class.java, "INSTANCE", null)
    set(ResManager::class.java, "mInstance", null)
    XYBaseBusiness::class.java.getDeclaredField("fetchTimeOutMs").apply { isAccessible = true }.setInt(null, 500)
    set(SessionBusiness::class.java, "current", null)
    set(MultiProcessHelper::class.java, "instance", null)
    (Sessions::class.java.getDeclaredField("SESSIONS").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    Fonts.getLoadedFonts().clear()
    GlobalUtil.getInstance().setLogInterface("", null)
    ApiLog.setLogDelegator(null)
    PatchLog.setLogDelegator(null)
}

/** Sets the game's remote config values (GRobot.getStringFromRemote). */
fun remote(vararg values: Pair<String, String>) = values.forEach { (key, value) -> System.setProperty("grobot.remote.$key", value) }

/**
 * Starts [backend], then the game with its activity, which hands the SDK its player and starts it
 * (GRobot.setActivity, setSdkInitExParams, init); returns the game's activity.
 */
fun startGame(backend: BackendStandIn, debugEnv: Boolean = false): Activity {
    forgetGRobot()
    backend.start()
    val game = Robolectric.buildActivity(Activity::class.java).setup().get()
    GRobot.setActivity(game)
    GRobot.setSdkInitExParams(GRobot.SdkInitExParams(GAME, PLAYER, debugEnv))
    GRobot.init("https://log.example/config")
    return game
}

/** The backend gives [bytes] as the page's package, through the V2 package info. */
fun BackendStandIn.givePage(bytes: ByteArray = pagePackage, forced: Boolean = false): String {
    reply("pkg/page.zip", MockResponse().setBody(Buffer().write(bytes)))
    val link = "${url()}/pkg/page.zip?md5=${md5(bytes)}&forced=${if (forced) 1 else 0}"
    reply("native/pack/nburl", JSONObject(mapOf("errCode" to 0, "data" to mapOf("appKey" to "xiaoyue", "gameId" to GAME,
        "system" to "Android", "realLink" to link, "reqVersion" to "7"))).toString())
    return link
}

/** The lines that [tag] logged, oldest first. */
fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

/** The game opens the page [PAGE], which the backend gives; returns its screen once the page is loaded. */
fun Android.openPage(backend: BackendStandIn): CoreActivity {
    backend.givePage()
    GRobot.showNativeView(PAGE)
    // a page closed before stays in the list, finishing
    await { (activities.lastOrNull() as? CoreActivity)?.takeUnless { it.isFinishing }?.page()?.hippyEngine?.engineContext?.rootView != null }
    return activities.last() as CoreActivity
}

/** The page's fragment on [this] screen. */
fun CoreActivity.page() = supportFragmentManager.fragments.singleOrNull() as? NBBaseFragment
