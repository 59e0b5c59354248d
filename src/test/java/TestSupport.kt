import android.app.Activity
import android.app.ActivityManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.content.Context
import android.content.IntentFilter
import android.content.Intent

import android.os.Looper
import android.os.Process
import androidx.core.app.JobIntentService
import androidx.startup.InitializationProvider
import backend.BackendStandIn
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import app.cyriren.util.CyrirenUtil
import app.cyriren.util.MMKVUtil
import com.alletia.cyriren.utils.MmkvUtil
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.report.TDMReportUtil
import com.tdatamaster.tdm.TDataMaster
import com.alletia.flutter.CyrirenInitProvider
import com.alletia.flutter.CyrirenSDK
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.flutter.player.window.PlayerWindowManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Runs the main looper until [done] holds, as the app's callbacks arrive there. */
fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** A zip as zip tools write it: each folder, then each file with its text. */
fun zipOf(vararg files: Pair<String, String>): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        files.flatMap { (name, _) -> name.split("/").dropLast(1).runningReduce { a, b -> "$a/$b" } }.distinct()
            .forEach { zip.putNextEntry(ZipEntry("$it/")) }
        files.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) }
    }
    return out.toByteArray()
}

fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

/** Serves [bytes] at [path], and [api] describes them (url, md5, size) with [ext]; see AssetsInfo. */
fun BackendStandIn.givePackage(api: String, path: String, bytes: ByteArray, ext: String, md5: String = md5(bytes)) {
    reply(path, MockResponse().setBody(Buffer().write(bytes)))
    reply(api, JSONObject(mapOf("fileUrl" to "${url()}/$path", "md5" to md5, "fileSize" to bytes.size, "ext" to ext)).toString())
}

/** The texts shown in [view], in layout order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * The game opens the club as [auth], the backend giving the asset package (with the app's YouTube
 * page); returns the club screen.
 */
fun Android.openClub(backend: BackendStandIn, auth: String = "/club?openId=o1&ticket=t1"): SNSFlutterActivity {
    val app = RuntimeEnvironment.getApplication()
    val page = "flutter_assets/assets/youtube_player.html"
    backend.givePackage("config/get_client_framework", "pkg/assets.zip", zipOf(page to app.assets.open(page).reader().readText()), """{"separateAssets":1}""")
    CyrirenSDK.launchClub(app, auth)
    await { activities.lastOrNull() is SNSFlutterActivity }
    return activities.last() as SNSFlutterActivity
}

/** Calls a channel method as Dart does, from [dart] (a DartExecutor's Dart side), and waits for the answer. */
fun Android.call(dart: BinaryMessenger, channel: String, method: String, args: Any? = null): Any? {
    var answer: Any? = Unit
    MethodChannel(dart, channel).invokeMethod(method, args, object : MethodChannel.Result {
        override fun success(result: Any?) { answer = result }
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode: $errorMessage" }
        override fun notImplemented() { answer = "not implemented" }
    })
    await { answer != Unit }
    return answer
}

/** Starts [backend], then the app as Android starts it: its content providers, in manifest order. */
fun startApp(backend: BackendStandIn) {
    val app = RuntimeEnvironment.getApplication()
    // as Android sets it for an arm64 install
    app.applicationInfo.nativeLibraryDir = "${app.dataDir}/lib/arm64"
    forgetLastTest()
    // Robolectric's clock starts near 1970 while the app's own calls read the real one: the
    // framework's clock (DateUtils' "today") is set to the app's
    ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystem.currentTimeMillis()))
    backend.start()
    Robolectric.setupContentProvider(CyrirenInitProvider::class.java)
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    // the client's base URL is read when its environment is set: this test's backend
    CoreNet.getInstance().setEnv(2)
}

/**
 * The app's singletons outlive a test in this JVM, unlike a process: they forget the last test's
 * stores, config, report fields, job queues, reports and floating player (bound to the last test's
 * application) here.
 */
private fun forgetLastTest() {
    fun clear(owner: Any, vararg fields: String) = fields.forEach {
        owner.javaClass.getDeclaredField(it).apply { isAccessible = true }.set(owner, null)
    }
    // the start's set-up runs again
    for ((util, fields) in listOf(CyrirenUtil::class.java to listOf("inited", "enabled"),
            com.alletia.cyriren.utils.CyrirenUtil::class.java to listOf("resInitialized"))) {
        fields.forEach { util.getDeclaredField(it).apply { isAccessible = true }.setBoolean(null, false) }
    }
    clear(MMKVUtil, "mmkv")
    clear(MmkvUtil, "mmkv")
    clear(PBConfigMgr.instance, "cachedReply", "latestReply")
    clear(TDMReportUtil, "commonInfo")
    PlayerWindowManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    (TDataMaster::class.java.getDeclaredField("events").apply { isAccessible = true }.get(TDataMaster.getInstance()) as MutableList<*>).clear()
}

/**
 * Plays Android's part for what the app asked of it: runs the services it started (one instance
 * per class, as Android keeps them) and opens the activities it started, each in the process that
 * the manifest names, until nothing more is asked.
 */
class Android {
    val services = HashMap<Class<*>, ServiceController<out Service>>()
    val activities = ArrayList<Activity>()
    val outside = ArrayList<Intent>()
    private val processes = linkedSetOf(RuntimeEnvironment.getApplication().packageName)

    init {
        // Android hands an explicit broadcast to its component alone; Robolectric also hands it to
        // every receiver whose filter has the action, and the widget providers all have
        // APPWIDGET_UPDATE. They take their broadcasts by class only here.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<AppWidgetProvider>().forEach {
            app.unregisterReceiver(it)
            app.registerReceiver(it, IntentFilter(), Context.RECEIVER_NOT_EXPORTED)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun settle() {
        val app = RuntimeEnvironment.getApplication()
        val shadow = shadowOf(app)
        while (true) {
            val service = shadow.nextStartedService
            val activity = if (service == null) shadow.nextStartedActivity else null
            if (service == null && activity == null) {
                shadowOf(Looper.getMainLooper()).idle()
                if (shadow.peekNextStartedService() == null && shadow.peekNextStartedActivity() == null) return
                continue
            }
            if (service != null) {
                val cls = Class.forName(service.component!!.className) as Class<out Service>
                inProcess(app.packageManager.getServiceInfo(service.component!!, 0).processName)
                // a bind (the app's binds name its package, and no action) is served by
                // Robolectric itself (robolectric.bindRealServices)
                if (service.action != null || service.`package` == null) {
                    services.getOrPut(cls) { Robolectric.buildService(cls, service).create() }
                        .withIntent(service).startCommand(0, 1)
                }
            }
            // a link or action resolves to a screen of this app, or of another (settings, a browser)
            activity?.takeIf { it.component == null }?.let { intent ->
                app.packageManager.resolveActivity(intent, 0)?.activityInfo?.takeIf { it.packageName == app.packageName }
                    ?.let { intent.setClassName(it.packageName, it.name) }
            }
            if (activity != null && activity.component == null) {
                outside += activity // left to the other app
            } else if (activity != null) {
                val cls = Class.forName(activity.component!!.className) as Class<out Activity>
                inProcess(app.packageManager.getActivityInfo(activity.component!!, 0).processName)
                activities += Robolectric.buildActivity(cls, activity).setup().get()
            }
        }
    }

    /** The game sends [json] to `CyrirenSDK.event`; then this settles. */
    fun event(json: String) {
        CyrirenSDK.event(RuntimeEnvironment.getApplication(), json)
        settle()
    }

    /** Opens [intent] as the system does (a link, a shortcut), then settles. */
    fun open(intent: Intent) {
        RuntimeEnvironment.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        settle()
    }

    /** Settles until [done] holds, while the app's background work (network, files) goes on. */
    fun await(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    private var nextWidgetId = 100

    /** Places a widget of [provider] on the home screen, as the launcher and the system do. */
    fun addWidget(provider: Class<out AppWidgetProvider>): Int {
        val app = RuntimeEnvironment.getApplication()
        val manager = AppWidgetManager.getInstance(app)
        val component = ComponentName(app, provider)
        if (manager.installedProviders.none { it.provider == component }) {
            shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = component })
        }
        val id = nextWidgetId++
        shadowOf(manager).bindAppWidgetId(id, component)
        if (manager.getAppWidgetIds(component).size == 1) {
            app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component))
        }
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        settle()
        return id
    }

    /** The texts that a widget shows now. */
    fun widgetTexts(id: Int) = texts(shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id))

    private fun inProcess(name: String) {
        if (!processes.add(name)) return
        val am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
        shadowOf(am).setProcesses(processes.map {
            ActivityManager.RunningAppProcessInfo(it, Process.myPid(), null).apply { uid = Process.myUid() }
        })
    }
}
