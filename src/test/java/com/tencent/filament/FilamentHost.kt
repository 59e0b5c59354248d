/*
 * Acts as the host application that the filament SDK calls into during tests. start empties the
 * shared cache folder, resets the switches, reports and logs, and registers one proxy per SDK
 * interface with ProxyManager. Both download proxies hand off to get, which runs on the io pool,
 * sends each url's path to the backend and answers the SDK's listener. serve and serveAvatar load
 * the backend with zipped packages at the paths the url template names. start must run before
 * either of them, because both read the lateinit backend.
 */
package com.tencent.filament

import backend.BackendStandIn
import com.tencent.filament.zplan.avatar.ZPlanAvatarResourceHelper
import com.tencent.filament.zplanservice.feature.FilamentFeatureConstant
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.filament.zplanservice.proxy.api.IFilamentDownloadProxy
import com.tencent.filament.zplanservice.proxy.api.IFilamentFileUtilProxy
import com.tencent.filament.zplanservice.proxy.api.IFilamentLoadSoProxy
import com.tencent.filament.zplanservice.proxy.api.IFilamentQQMCProxy
import com.tencent.filament.zplanservice.proxy.api.IFilamentReportProxy
import com.tencent.filament.zplanservice.proxy.api.IFilamentThreadPoolProxy
import com.tencent.filament.zplanservice.proxy.api.IFilamentToggleProxy
import com.tencent.filament.zplanservice.proxy.api.IZplanFilamentDownloadProxy
import com.tencent.filament.zplanservice.proxy.core.ProxyManager
import com.tencent.filament.zplanservice.proxy.listener.IDownloadListener
import com.tencent.filament.zplanservice.proxy.listener.ILoadSoListener
import com.tencent.filament.zplanservice.util.log.FLog
import com.tencent.filament.zplanservice.util.log.ILogDelegate
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import md5
import zipOf

/**
 * Plays the game's part for the filament SDK: the proxies it registers with ProxyManager. Every
 * download goes to the backend stand-in, whatever the url's host; the url templates point at a
 * CDN that [serveAvatar] fills there.
 */
object FilamentHost {
    /**
     * Only the path part of this base reaches the backend, because get keeps just the raw path of
     * each url.
     */
    const val CDN = "https://cdn.example/v1.5.64"
    /**
     * Created once for the object's life and shared by every test; start empties it, so files from
     * one test are gone in the next.
     */
    val cacheDir: File = Files.createTempDirectory("filament").toFile()
    /**
     * Read by the registered isSwitchOn; a name missing here falls back to the caller's default.
     */
    val switches = mutableMapOf<String, Boolean>()
    /**
     * Each reportToDT call appends one (event name, params) pair; a copy-on-write list can be
     * iterated while IO-pool callbacks append without a ConcurrentModificationException.
     */
    val reports = CopyOnWriteArrayList<Pair<String, Map<String, String>?>>()
    /**
     * Each FLog line lands here as "LEVEL tag: msg", the form the render tests search for.
     */
    val logs = CopyOnWriteArrayList<String>()
    /**
     * The code that reads the template fills placeholders such as {res_id} and {file_name};
     * serveAvatar and shader fill them with String.replace so they serve the same paths.
     */
    val template = FilamentUrlTemplate(
        dressupUrl = "$CDN/dressup/{res_id}.fasset",
        makeupUrl = "$CDN/makeup/{res_id}.fasset",
        defaultTorsoUrl = "$CDN/torso/{filename}.zip",
        materialSplitUrl = "$CDN/shader/{file_name}.zip",
        lightResUrl = "$CDN/boot/light.zip",
        lutResUrl = "$CDN/boot/lut.zip",
        kawaiiConfig = "$CDN/boot/kawaii.zip",
        pinchFaceConfigUrl = "$CDN/avatar/pinch_face.zip",
        fEyelashResUrl = "$CDN/avatar/eyelash.zip",
        bodyTypeUrl = "$CDN/avatar/body/{res_name}.zip",
        lightAIBodyDriveRefPoseUrl = "$CDN/avatar/ai_body.zip",
        fFaceAnimResUrl = "$CDN/anim/face/{action_id}.zip",
        fBodyAnimResUrl = "$CDN/anim/body/{action_id}.zip",
        animPathUrl = "$CDN/anim/path/{action_path}.zip",
        backgroundPlane = "$CDN/bg/plane.zip",
        backgroundPlaneTextures = "$CDN/bg/tex/{texture_path}.zip",
    )
    /**
     * Set by start; get and serve throw UninitializedPropertyAccessException if called before it.
     */
    private lateinit var backend: BackendStandIn
    private val client = OkHttpClient()
    /**
     * Runs both the SDK's IO jobs and every download; a cached pool starts a new thread when none
     * is idle, so a download never queues behind a long job.
     */
    private val io = Executors.newCachedThreadPool()

    /** Starts [backend] and registers the proxies, with an empty cache and the avatar cache on. */
    fun start(backend: BackendStandIn) {
        this.backend = backend.start()
        // Deleting the folder itself and then recreating it gives each test an empty cache at the
        // same path.
        cacheDir.deleteRecursively()
        cacheDir.mkdirs()
        // After a start only the avatar resource cache switch is set; every other switch answers
        // its default.
        switches.clear()
        switches[FilamentFeatureConstant.QQMC_ENABLE_AVATAR_RESOURCE_CACHE] = true
        reports.clear()
        logs.clear()
        // Replaces the log delegate on each start, so FLog output goes to logs.
        FLog.init(object : ILogDelegate {
            override fun printLog(level: ILogDelegate.Level, tag: String, msg: String, throwable: Throwable?) {
                logs += "$level $tag: $msg"
            }
        })
        ProxyManager.register(IFilamentFileUtilProxy::class.java, object : IFilamentFileUtilProxy {
            override fun systemCacheDirectory() = cacheDir.path
            // Removes the folder's contents but keeps the folder; the !! throws if the folder is
            // missing.
            override fun cleanFilamentResourceDir() = cacheDir.listFiles()!!.forEach { it.deleteRecursively() }
        })
        ProxyManager.register(IFilamentQQMCProxy::class.java, object : IFilamentQQMCProxy {
            override fun getUrlTemplate() = template
            override fun isSwitchOn(name: String, defaultValue: Boolean) = switches[name] ?: defaultValue
            override fun <T> getConfig(features: String, classVer: Class<T>, name: String): T? = null
            override fun getConfigString(features: String, name: String) = ""
        })
        ProxyManager.register(IFilamentToggleProxy::class.java, object : IFilamentToggleProxy {
            override fun boolValue(toggleName: String) = false
            override fun intValue(toggleName: String, defaultValue: Int) = defaultValue
            override fun jsonValue(toggleName: String) = ""
            override fun stringValue(toggleName: String) = ""
        })
        ProxyManager.register(IFilamentReportProxy::class.java, object : IFilamentReportProxy {
            override fun reportToDT(eventName: String, params: Map<String, String>?) {
                reports += eventName to params
            }
        })
        ProxyManager.register(IFilamentThreadPoolProxy::class.java, object : IFilamentThreadPoolProxy {
            override fun executeIOJob(job: Runnable) = io.execute(job)
        })
        ProxyManager.register(IFilamentDownloadProxy::class.java, object : IFilamentDownloadProxy {
            // Each call gets a fresh file in cacheDir; createTempFile with a null suffix names it
            // download*.tmp and creates it before the request is sent.
            override fun download(url: String, headers: Map<String, String>, listener: IDownloadListener) =
                get(url, headers, File.createTempFile("download", null, cacheDir), listener)
        })
        ProxyManager.register(IZplanFilamentDownloadProxy::class.java, object : IZplanFilamentDownloadProxy {
            // Saves under savePath with the url's last segment as the name: for example, a url
            // ending in /native/scene.zip with savePath dir gives dir/scene.zip.
            override fun download(url: String, savePath: String, headers: Map<String, String>, listener: IDownloadListener) =
                get(url, headers, File(savePath, url.substringAfterLast('/')), listener)
        })
        ProxyManager.register(IFilamentLoadSoProxy::class.java, object : IFilamentLoadSoProxy {
            override fun loadSo(listener: WeakReference<ILoadSoListener>?) {
                // Loads the native library on the calling thread before the listener hears of it.
                System.loadLibrary("zplan_filament")
                // With a null or cleared weak reference, no one is told.
                listener?.get()?.onComplete(true, false, 0, null)
            }
        })
        // Runs after the wipe, so paths the helper kept from an earlier test are dropped along
        // with the files they named.
        ZPlanAvatarResourceHelper.clearCache()
    }

    /** Fetches [url] from the backend stand-in into [file], on the host's own thread. */
    private fun get(url: String, headers: Map<String, String>, file: File, listener: IDownloadListener) = io.execute {
        try {
            // The url's host is dropped. For lightResUrl, the request goes to the backend's url
            // followed by the CDN's path and /boot/light.zip; any query string is lost, since
            // rawPath excludes it.
            val request = Request.Builder().url(backend.url() + URI(url).rawPath)
            // Passes every caller header on; this is how If-None-Match and X-Scene reach the
            // backend in the tests.
            headers.forEach { (name, value) -> request.header(name, value) }
            client.newCall(request.build()).execute().use { response ->
                val ok = response.code() == 200
                // Only a 200 writes the file. Any other status, such as 304 or 404, still reaches
                // onDownloadSuccess, with a null path and its code.
                if (ok) {
                    // savePath may not exist yet, so its folders are made first.
                    file.parentFile?.mkdirs()
                    file.outputStream().use { response.body()!!.byteStream().copyTo(it) }
                }
                // Headers go as a multimap, so the SDK sees any ETag sent with the response.
                listener.onDownloadSuccess(if (ok) file.path else null, response.code(), response.headers().toMultimap())
            }
        } catch (e: IOException) {
            // An IOException, such as a refused connection after the backend stops, reaches
            // onDownloadFail with the exception's text.
            listener.onDownloadFail(e.toString())
        }
    }

    /** Serves a zip of [files] at [url] (its path, on the backend stand-in). */
    fun serve(url: String, vararg files: Pair<String, String>, eTag: String? = null) {
        // zipOf packs each (name, text) pair as one zip entry.
        val response = MockResponse().setBody(Buffer().write(zipOf(*files)))
        eTag?.let { response.setHeader("ETag", it) }
        // The reply is keyed by the path without its leading slash; a later reply for the same
        // path takes effect, which the ETag test's 304 relies on.
        backend.reply(URI(url).rawPath.substring(1), response)
    }

    /** A female avatar: hair, trousers, shoes, a suit with a UGC texture, a masked slot, lipstick and a body type. */
    const val AVATAR = """{"gender":2,
        "avatar_info":{"slot_arr":[{"slot_id":104,"item_id":5001},
            {"slot_id":106,"item_id":5002,"item_data":{"additional_info":"0.85"}},
            {"slot_id":108,"item_id":5003,"item_data":{"shoe_height":350}},
            {"slot_id":110,"item_id":5004},{"slot_id":107,"item_id":0},
            {"slot_id":105,"item_id":5005,"custom_data":{"ugc_id":123},"item_data":{"ugc_texture_path":"Tex/Texture_1"}}]},
        "makeup_info":{"slot_arr":[{"slot_id":207,"item_id":6001},{"slot_id":113,"item_id":6002,"item_data":{"model":"body/BodyType40"}}]},
        "face_info":{"slot_arr":[{"slot_id":201,"control_points":[{"control_index":3,"x_per":50}]}]},
        "color_info":{"slot_arr":[{"slot_id":104,"color_type":0,"single_color":{"custom_color":4278190335}}]}}"""

    /** The CDN's boot and avatar packages, as [template] names them. */
    fun serveAvatar() {
        // Its md5 goes into md5.json below, so the light package verifies.
        val ktx = "KTX 11"
        serve(template.lightResUrl, "light.ktx" to ktx, "md5.json" to """{"light.ktx":"${md5(ktx.toByteArray())}"}""")
        serve(template.lutResUrl, "lut.png" to "PNG")
        serve(template.kawaiiConfig, "kawaii.json" to "{}")
        // Each shader is its own package at materialSplitUrl; for example,
        // shader("eyelash.filamat") is "$CDN/shader/eyelash.filamat.zip".
        serve(shader("shadowPlane.filamat"), "shadowPlane.filamat" to "MAT")
        serve(shader("texture_packer.json"), "texture_packer.json" to "{}")
        serve(shader("eyelash.filamat"), "eyelash.filamat" to "MAT")
        serve(template.pinchFaceConfigUrl, "pinch_face.json" to "{}")
        // The buffer uri names eyelash.filamat, which the avatar test expects to find in the
        // shared shader folder.
        serve(template.fEyelashResUrl, "eyelash.gltf" to """{"buffers":[{"uri":"zplanlite-filamat://eyelash.filamat"}]}""")
        // BodyType40 matches the body type model in AVATAR's makeup slot 113.
        serve(template.bodyTypeUrl.replace("{res_name}", "BodyType40"), "BodyType40.txt" to "40")
        serve(template.lightAIBodyDriveRefPoseUrl, "pose.json" to "{}")
        // This url's host differs from CDN, but get sends only the path, so the backend still
        // serves it.
        serve("https://ugc.avatar-host.example/Shipping/Game/Tex/Filement_1.zip", "ugc.json" to "{}", "ugc.png" to "PNG")
    }

    /**
     * Fills only {file_name}; for example, shader("aigc.filamat") gives
     * "$CDN/shader/aigc.filamat.zip".
     */
    fun shader(name: String) = template.materialSplitUrl.replace("{file_name}", name)

}
