/*
 * Provides process-wide helpers, held in a companion object, for an Android app that embeds
 * Flutter: startup setup, CPU/ABI detection, storage queries, process-name lookup, OBB paths and
 * extraction of a native library from the OBB. init() must run first: it stores the application
 * context that the cached getters (cpuArchName, appVersionCode) read, sets the WebView
 * data-directory suffix, and starts logging and reporting for the current process. Later,
 * getObbFilePath locates the OBB, decompressSoFile pulls one .so from a nested zip inside it into
 * getObbLibDir, and createFlutterArgs points Flutter at a libapp.so in that same folder. The
 * companion holds mutable flags and caches with no synchronization.
 */
package app.cyriren.util

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StatFs
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import com.getkeepsafe.relinker.ReLinker
import com.google.gson.Gson
import com.alletia.common.log.Level
import com.alletia.common.log.Logger2
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.report.TDMReportUtil
import io.flutter.embedding.engine.FlutterShellArgs
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Method
import java.math.BigInteger
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Has no instance members; every helper and all shared state live in the companion object.
 */
class CyrirenUtil {
    companion object {
        private const val TAG = "CyrirenUtil"

        /**
         * Becomes true only when init's try block finishes without throwing, so a failed init is
         * retried in full on the next call.
         */
        private var inited = false
        private var logInited = false
        /**
         * Replaced with the application context on every init call, even when init returns early.
         */
        private var appContext: Context? = null
        private var enabled = false
        /**
         * Bound to the main looper so that showToastOnMain can post from any thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        val enabledValue: Boolean
            get() = enabled

        /**
         * Empty until detectCpuArch runs, either eagerly from a debug init or lazily from
         * cpuArchName.
         */
        private var cpuArch = ""

        /**
         * Detects the architecture on first read and caches it; it needs init to have set
         * appContext first.
         */
        val cpuArchName: String
            get() {
                if (appContext == null) {
                    Log.e(TAG, "call init first")
                }
                if (cpuArch.isEmpty()) {
                    detectCpuArch(appContext!!)
                }
                return cpuArch
            }

        /**
         * -1 means not loaded yet; any non-negative value is reused without asking the package
         * manager again.
         */
        private var versionCode: Int = -1

        @Suppress("DEPRECATION")
        private fun loadVersionCode(context: Context): Int {
            try {
                if (versionCode < 0) {
                    val pm = context.packageManager
                    val packageInfo = pm.getPackageInfo(context.packageName, 0)
                    versionCode = packageInfo.versionCode
                }
                return versionCode
            } catch (ex: Throwable) {
                Log.e(TAG, "", ex)
                return 0
            }
        }

        /**
         * Returns 0 both before init and when the lookup fails.
         */
        val appVersionCode: Int
            get() {
                try {
                    appContext?.let {
                        return loadVersionCode(it)
                    }
                } catch (ex: Throwable) {
                    Log.e(TAG, "", ex)
                }
                return 0
            }

        /**
         * Maps "arm64" to "arm64-v8a"; every other detected value, including "armv7", falls to
         * "armeabi-v7a".
         */
        val abiFolder: String
            get() {
                return if (cpuArchName == "arm64") "arm64-v8a" else "armeabi-v7a"
            }

        /**
         * Decides the architecture only by whether nativeLibraryDir contains "arm64". For example,
         * ".../lib/arm64" gives "arm64", while any other folder name gives "armv7".
         */
        private fun detectCpuArch(context: Context) {
            var nativeLibDir = "unknown"
            try {
                val info: ApplicationInfo = context.applicationInfo
                nativeLibDir = info.nativeLibraryDir
                if (nativeLibDir.contains("arm64")) {
                    Logger2.debug(TAG,"nativeLibraryDir 64:$nativeLibDir")
                    cpuArch = "arm64"
                } else {
                    Logger2.debug(TAG,"nativeLibraryDir 32:$nativeLibDir")
                    cpuArch = "armv7"
                }
                //移除前缀比如 /data/app/<package>/lib/arm64-v8a
                nativeLibDir = nativeLibDir.substring(
                    nativeLibDir.lastIndexOf("/") + 1,
                    nativeLibDir.length
                )
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                Logger2.error(TAG, "getCpuArc failed", throwable)
            } finally {
                // Runs in finally, so the event is sent even when the lookup throws; in that case
                // desc is "unknown" or the untrimmed directory.
                try {
                    val reportMap = HashMap<String, String>()
                    reportMap["name"] = "read_nativeLibraryDir_value"
                    reportMap["desc"] = nativeLibDir
                    TDMReportUtil.reportEvent3("ei", reportMap)
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
            }
        }

        /**
         * Sets up file logging once per process, under the "log" folder in external files.
         * logInited is set only at the end, so a failure lets a later call try again.
         */
        private fun initLog(context: Context, processName: String, isDebug: Boolean) {
            try {
                if (logInited) {
                    Log.d(TAG, "init already")
                    return
                }
                // Loads the native logging library before Logger2.init.
                ReLinker.loadLibrary(context, "marsxlog")
                Log.d(TAG, "init log now")
                val dir = File(context.getExternalFilesDir(null), "log")
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                Logger2.init(context, isDebug, dir.absolutePath, processName)
                // VERBOSE for debug runs, INFO otherwise.
                val level = if (isDebug) Level.VERBOSE else Level.INFO
                Logger2.setLevel(level)
                Logger2.info(TAG, "tlog init done. debug:$isDebug")
                logInited = true
            } catch (ex: Throwable) {
                ex.printStackTrace()
                Log.e(TAG, "init log failed", ex)
            }
        }

        /**
         * Setup runs once per process. The context is stored before the inited check, so repeated
         * calls still refresh appContext but skip everything else, including the WebView warm-up.
         */
        fun init(context: Context, debug: Boolean) {
            CyrirenUtil.appContext = context.applicationContext
            if (inited) {
                Logger2.debug(TAG, "cyriren app util(necessary res) is inited")
                return
            }
            try {
                val pkgName: String = context.packageName
                setCachedSuffixValue(pkgName)
                // Runs before createWebView at the end of init, since the data-directory suffix
                // must be set before any WebView is created in this process.
                applyDataDirectorySuffix(context)
                // Verbose logging is on for debuggable builds, or when a file named "verbose"
                // exists in the external log folder.
                val verbose =
                    (0 != (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) || File(
                        context.getExternalFilesDir("log"),
                        "verbose"
                    )
                        .exists())
                // A "tdm_verbose" marker file in the same folder turns on verbose reporting.
                val enableVerboseReport = File(
                    context.getExternalFilesDir("log"),
                    "tdm_verbose"
                ).exists()
                val processName = getProcessName2()
                // The main process name equals the package name; an empty name from a failed
                // lookup counts as neither main nor plugin.
                val isMain = processName == context.packageName
                Log.d(
                    TAG,
                    "proc name:" + processName +
                            " isDebuggable:" + verbose +
                            " isMain:" + isMain +
                            " isPlugin:" + processName.endsWith(":plugin")
                )
                // Only the main and ":plugin" processes get file logging; any other process skips
                // logging and MMKVUtil setup but still initializes reporting.
                if (isMain) {
                    initLog(context, "cyriren_main", verbose)
                } else if (processName.endsWith(":plugin")) {
                    initLog(context, "app", verbose)
                    val app = context.applicationContext
                    MMKVUtil.init(app)
                }
                TDMReportUtil.init(context, enableVerboseReport)
                CoreNet.getInstance().setEnv(2)
                // In release runs detection is left to the first cpuArchName read.
                if (debug) {
                    detectCpuArch(context)
                }
                inited = true
            } catch (throwable: Throwable) {
                Logger2.error(TAG, "", throwable)
            }
            // createWebView
            //nubia device has a bug
            if (Build.BRAND != "nubia") {
                createWebView(context)
            } else {
                Logger2.warn(TAG, "nubia sys bug, disable init")
            }
        }

        /**
         * Constructs and discards a WebView, logging how long it took; any exception is only
         * logged.
         */
        private fun createWebView(app: Context) {
            try {
                val ts: Long = System.currentTimeMillis()
                val webView = WebView(app)
                Logger2.debug(TAG,"onCreate webView=" + webView + " takes:" + (System.currentTimeMillis() - ts))
            } catch (ex: Throwable) {
                Log.e(TAG, "onCreate createWebView e=$ex")
            }
        }

        /**
         * Returns 0 when external storage is not mounted; a null path means the primary external
         * storage directory. Free bytes are available blocks times block size, e.g. 1000 blocks ×
         * 4096 bytes gives 4,096,000.
         */
        fun getAvailableSdcardBytes(storage: String?): Long {
            if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
                return 0
            }
            val stat =
                StatFs(storage ?: Environment.getExternalStorageDirectory().path)
            return stat.availableBlocksLong * stat.blockSizeLong
        }

        /**
         * Same block arithmetic for the data partition, with no mount check.
         */
        fun getAvailableDataBytes(): Long {
            val root = Environment.getDataDirectory()
            val stat = StatFs(root.path)
            val blockSize = stat.blockSizeLong
            val availableBlocks = stat.availableBlocksLong
            return blockSize * availableBlocks
        }

        /**
         * init sets this to the package name; only cachedSuffixValue reads it.
         */
        private var cachedSuffix = ""

        fun setCachedSuffixValue(suffix: String) {
            cachedSuffix = suffix
        }

        val cachedSuffixValue: String
            get() {
                return cachedSuffix
            }

        /**
         * Once true, applyDataDirectorySuffix returns at once, so the suffix is set at most once
         * through it.
         */
        private var dataDirectorySet = false

        fun setDataDirectorySetFlag(set: Boolean) {
            dataDirectorySet = set
        }

        val dataDirectorySetValue: Boolean
            get() = dataDirectorySet

        /**
         * Does nothing below API 28 or when already applied. The main process keeps the default
         * WebView directory. Any other process uses its own name as the suffix, e.g.
         * "app.x:plugin", and falls back to the package name when the lookup returned "".
         */
        fun applyDataDirectorySuffix(context: Context) {
            try {
                if (dataDirectorySetValue || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    return
                }
                val name = getRunningProcessName(context)
                if (name != context.packageName) {
                    val suffix = name.ifEmpty { context.packageName }
                    WebView.setDataDirectorySuffix(suffix)
                    setDataDirectorySetFlag(true)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                Log.e(TAG, "set data directory error, process")
            }
        }

        /**
         * Shows directly on the main thread; otherwise posts the toast through mainHandler.
         */
        fun showToastOnMain(context: Context, msg: String) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            } else {
                mainHandler.post {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }

        // current process name; below API 28 it is read from ActivityThread by reflection
        @SuppressLint("PrivateApi")
        private fun getProcessName2(): String {
            // API 28+ exposes the process name publicly.
            if (Build.VERSION.SDK_INT >= 28) {
                return Application.getProcessName()
            }
            try {
                // API 18–27 reads the process name through reflection; older versions get the
                // package name instead.
                return if (Build.VERSION.SDK_INT >= 18) {
                    val clazz = Class.forName("android.app.ActivityThread")
                    val method: Method = clazz.getDeclaredMethod("currentProcessName")
                    val result = method.invoke(null) as String
                    result
                } else {
                    val clazz = Class.forName("android.app.ActivityThread")
                    val method: Method = clazz.getDeclaredMethod("currentPackageName")
                    val result = method.invoke(null) as String
                    result
                }
            } catch (ex: Throwable) {
                Log.e(TAG, "getProcessName e=$ex")
            }
            // "" signals failure; callers treat it as an unknown, non-main process.
            return ""
        }

        /**
         * Finds this process among the running app processes by matching its pid; returns "" when
         * no entry matches.
         */
        fun getRunningProcessName(context: Context): String {
            val manager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (process in manager.runningAppProcesses) {
                if (process.pid == Process.myPid()) {
                    return process.processName
                }
            }
            return ""
        }

        /**
         * Starts from the intent's Flutter arguments. With hasLibApp it adds the AOT library path,
         * e.g. <filesDir>/obblib/120/arm64-v8a/libapp.so.
         */
        fun createFlutterArgs(context: Context, intent: Intent, hasLibApp: Boolean): FlutterShellArgs {
            val args = FlutterShellArgs.fromIntent(intent)
            if (hasLibApp) {
                val aotPath = getObbLibDir(context).toString() + "/libapp.so"
                args.add("--aot-shared-library-name=$aotPath")
            }
            return args
        }

        /**
         * Builds <filesDir>/obblib/<versionCode>/<abi folder>, e.g. obblib/120/armeabi-v7a, and
         * returns File("") on an exception. It does not create the folder.
         */
        fun getObbLibDir(context: Context): File {
            try {
                val abi = abiFolder
                return File(
                    context.filesDir,
                    "obblib/" + loadVersionCode(context) + "/" + abi
                )
            } catch (th: Throwable) {
                th.printStackTrace()
                Log.e(TAG, "", th)
            }
            return File("")
        }

        /**
         * Prefers <obbDir>/main.<versionCode>.<package>.obb. If that file is missing, it returns
         * the same name under <filesDir>/obbstore without checking that it exists. Returns "" on
         * an exception.
         */
        fun getObbFilePath(context: Context): String {
            try {
                val obbFile = File(
                    context.obbDir.absolutePath,
                    "main." + loadVersionCode(context) + "." + context.packageName + ".obb"
                )
                if (!obbFile.exists()) {
                    Log.e(
                        TAG,
                        "getObbFilePath obbFile not exist obbFile:$obbFile use backup path"
                    )
                    return File(
                        context.filesDir,
                        "obbstore/main." + loadVersionCode(context) + "." + context.packageName + ".obb"
                    ).absolutePath
                }
                return obbFile.absolutePath
            } catch (th: Throwable) {
                Log.e(TAG, "getObbFilePath", th)
            }
            return ""
        }

        /**
         * Empty uids and any exception both mean report; otherwise the result is fixed per uid,
         * since it depends only on the uid's hash.
         */
        fun shouldReportProductLog(uid: String, dissample: Double): Boolean {
            try {
                if (uid.length == 0) {
                    return true
                }
                return isHashBelow(uid, dissample)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
            return true
        }

        /**
         * Maps the uid's MD5 to a fraction in [0, 1) and compares it with the sample rate. A hash
         * starting "1999…" gives about 0.1, which passes for sample 0.1 but not for 0.05.
         */
        private fun isHashBelow(input: String, sample: Double): Boolean {
            val hash: String = md5(input)
            val bigInteger = BigInteger(hash, 16)
            // 32 hex digits × 4 bits gives 2^128, the exclusive upper bound of the hash value.
            val maxHashValue = BigInteger.valueOf(2).pow(hash.length * 4)
            val ratio = bigInteger.toDouble() / maxHashValue.toDouble()
            return ratio <= sample
        }

        /**
         * Returns lowercase hex zero-padded to 32 digits, so the bound above always stays 2^128.
         */
        private fun md5(input: String): String {
            return try {
                val md = MessageDigest.getInstance("MD5")
                val hashInBytes = md.digest(input.toByteArray(StandardCharsets.UTF_8))
                String.format("%032x", BigInteger(1, hashInBytes))
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException("Failed to generate hash", e)
            }
        }

        /**
         * Encodes as UTF-8 form data; any exception yields "".
         */
        fun urlEncode(url: String?): String {
            return try {
                URLEncoder.encode(url, "UTF-8") ?: ""
            } catch (e: Throwable) {
                e.printStackTrace()
                ""
            }
        }

        /**
         * Accepts only an actual Int, so a Long 5 or the String "5" returns defaultValue.
         */
        fun asInt(o: Any?, defaultValue: Int = 0): Int {
            return if (o is Int) o else defaultValue
        }

        fun asString(o: Any?, defaultValue: String = ""): String {
            return if (o is String) o else defaultValue
        }

        /**
         * Unlike the two above, this can return null when def is null.
         */
        fun asBoolean(o: Any?, def: Boolean?): Boolean? {
            return if (o is Boolean) o else def
        }

        /**
         * Only this setter writes the flag; enabledValue is its only reader here.
         */
        fun setEnabledFlag(enabled: Boolean) {
            this.enabled = enabled
        }

        /**
         * Extracts one native library from sos.zip, a zip nested inside the OBB, into
         * getObbLibDir. It reports free data space at start, then an obb_not_found,
         * decompress_cost or exception event.
         */
        fun decompressSoFile(context: Context, soFileName: String) {
            var zipFile: ZipFile? = null
            try {
                val availDataSize = getAvailableDataBytes()
                val reportMap = HashMap<String, String>()
                reportMap["name"] = "decompress_so_file"
                // "code" carries the free data-partition bytes measured before extraction.
                reportMap["code"] = availDataSize.toString()
                reportMap["desc"] = soFileName
                TDMReportUtil.reportEvent3("ei", reportMap)
                val start = System.currentTimeMillis()
                val obbFile =
                    File(getObbFilePath(context))
                // The nested zip's path inside the OBB depends on the ABI folder, so arm64 and
                // 32-bit builds read different archives.
                val sosZipPath = "ShadowTrackerExtra/Content/libs/$abiFolder/sos.zip"

                //判断obb文件是否存在
                if (!obbFile.exists()) {
                    val availDataSize1 = getAvailableDataBytes()
                    val hashMap = mapOf(
                        "obb_path" to obbFile.path,
                        "sos_zip_Path" to sosZipPath
                    )
                    Log.d(
                        TAG,
                        "decompressSoFile obbFile not exit obbFile:$obbFile availDataSize:$availDataSize1"
                    )
                    val reportMap1 = HashMap<String, String>()
                    reportMap1["name"] = "obb_not_found"
                    reportMap1["pkg_id"] = context.packageName
                    reportMap1["size"] = availDataSize1.toString()
                    reportMap1["desc"] = Gson().toJsonTree(hashMap).toString()
                    TDMReportUtil.reportEvent3("ei", reportMap1)
                    return
                }

                val obbLibDir = getObbLibDir(context)
                if (!obbLibDir.exists()) {
                    obbLibDir.mkdirs()
                }

                // The inner sos.zip is read as a stream from the outer entry, without first being
                // written to disk.
                zipFile = ZipFile(obbFile.path)
                val zipEntry = zipFile.getEntry(sosZipPath)
                val inputStream = zipFile.getInputStream(zipEntry)
                val zipInputStream = ZipInputStream(inputStream)
                var zEntry: ZipEntry? = zipInputStream.nextEntry
                while (zEntry != null) {
                    val zEntryName = zEntry.name
                    zEntryName?.let {
                        // Each entry's canonical path must stay under obbLibDir. A name such as
                        // "../x.so" throws SecurityException, which the catch below reports as an
                        // exception event.
                        val filePath =
                            File(obbLibDir, it).canonicalPath
                        val dirPath = obbLibDir.canonicalPath + File.separator
                        if (!filePath.startsWith(dirPath)) {
                            throw SecurityException("Illegal this: $it")
                        }
                        //匹配对应的文件
                        if (it == soFileName || it.endsWith("/$soFileName")) {
                            val sucess =
                                writeStreamToFile(zipInputStream, soFileName, obbLibDir.path)
                            val reportMap1 = HashMap<String, String>()
                            reportMap1["name"] = "decompress_cost"
                            // "1" or "0" records whether the write and rename succeeded.
                            reportMap1["code"] = if (sucess) "1" else "0"
                            reportMap1["size"] = availDataSize.toString()
                            reportMap1["duration"] =
                                (System.currentTimeMillis() - start).toString()
                            TDMReportUtil.reportEvent3("ei", reportMap1)
                            inputStream.close()
                            zipInputStream.close()
                            return
                        }
                    }
                    zEntry = zipInputStream.nextEntry
                }

                inputStream.close()
                zipInputStream.close()
            } catch (th: Throwable) {
                Log.e(TAG, "decompressSoFile", th)

                val reportMap = HashMap<String, String>()
                reportMap["name"] = "decompress_so_file_exception"
                reportMap["desc"] = TDMReportUtil.getTruncatedStackTrace(th)
                TDMReportUtil.reportEvent3("ei", reportMap)
                // After an IOException, a partly written .tmp file is deleted so that it is not
                // left behind.
                if (th is IOException) {
                    val libDir = getObbLibDir(context)
                    if (!libDir.exists()) {
                        return
                    }
                    val library = File("${libDir.path}/$soFileName.tmp")
                    if (library.exists()) {
                        library.delete()
                    }
                }
            } finally {
                // Closes the outer zip on every path, including the early returns.
                runCatching { zipFile?.close() }
            }
        }

        /**
         * Copies the stream to <name>.tmp, then renames it to <name>. When <name> already exists,
         * the temp file is kept and the result is still true. It also closes the passed stream,
         * which the caller closes again afterwards.
         */
        private fun writeStreamToFile(
            `is`: InputStream,
            libraryName: String,
            libDir: String
        ): Boolean {
            var fos: FileOutputStream? = null
            return try {
                val tmpFile = File("$libDir/$libraryName.tmp")
                val soFile = File("$libDir/$libraryName")
                val bis = BufferedInputStream(`is`)
                fos = FileOutputStream(tmpFile.path)
                // Copies in 4096-byte chunks until read returns -1.
                val buffer = ByteArray(4096)
                var len = bis.read(buffer)
                while (len != -1) {
                    fos.write(buffer, 0, len)
                    len = bis.read(buffer)
                }
                `is`.close()
                bis.close()
                fos.close()
                // The result is renameTo's outcome, so a failed rename reports false and leaves
                // the .tmp file in place.
                if (!soFile.exists()) tmpFile.renameTo(soFile) else true
            } catch (th: Throwable) {
                Log.e(TAG, "", th)
                runCatching { fos?.close() }
                false
            }
        }

        /**
         * Returns the first launcher activity of this package whose class name does not contain
         * "leak", or null when there is none.
         */
        fun getLauncherActivityName(context: Context): String? {
            // 创建一个 Intent，用于查询启动器 activity
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.setPackage(context.packageName)  // 限定到当前应用的包名

            // 获取包管理器
            val packageManager = context.packageManager

            // 查询符合条件的 activities
            val resolveInfos = packageManager.queryIntentActivities(intent, 0)
            for (resolveInfo in resolveInfos) {
                val packageName = resolveInfo.activityInfo.packageName
                val className = resolveInfo.activityInfo.name
                Log.d(TAG, "Package Name: $packageName, Class Name: $className")
                if (!className.contains("leak")){
                    return className
                }
            }
            return null
        }
    }
}
