/*
 * Provides process-wide helpers from a companion object, so every member is called statically and
 * shares its mutable fields. init stores the application context, classifies the current process
 * and, once per process, sets up logging, event reporting and optionally the CPU architecture;
 * getCpuArch, getAbi and everything built on them expect init to have run. decompressSoFile
 * extracts one native library from a zip stored inside the app's OBB into a directory keyed by
 * version code and ABI, which createFlutterLaunchConfig then hands to the Flutter engine. Version
 * code and CPU architecture are cached after their first successful lookup.
 */
package com.alletia.cyriren.utils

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
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import com.getkeepsafe.relinker.ReLinker
import com.google.gson.Gson
import com.alletia.common.log.AppLog
import com.alletia.common.log.Level
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.report.TDMReportUtil
import io.flutter.embedding.engine.FlutterShellArgs
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.HashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

@Suppress("unused")
class CyrirenUtil{
    companion object {
        private const val TAG = "CyrirenUtil"
        /**
         * Holds -1 until loadVersionCode first reads the package info, after which the cached
         * value is returned without querying PackageManager again.
         */
        private var versionCode = -1
        /**
         * Set only after initLog finishes, so a failed attempt leaves it false and the next call
         * retries.
         */
        private var logInitialized = false
        /**
         * Guards the one-time body of init; it stays false if any step of that body throws, so
         * init can be run again.
         */
        private var resInitialized = false
        /**
         * Application context captured by init; getVersionCode returns 0 while it is still null.
         */
        private var appContext: Context? = null
        /**
         * Keeps setDataDirectorySuffix from calling WebView.setDataDirectorySuffix a second time
         * in the same process.
         */
        private var dataDirSuffixSet = false
        private var testMode = false
        /**
         * Bound to the main looper so showToast can hand work from background threads to the UI
         * thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Empty means not yet detected; detectCpuArch fills it with either "arm64" or "armv7".
         */
        private var cpuArch = ""
        private var packageName= ""


        @JvmStatic
        fun showToast(context: Context, msg: String) {
            val looper = Looper.myLooper()
            val mainLooper = Looper.getMainLooper()
            if (looper == mainLooper) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            } else {
                mainHandler.post {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }

        @JvmOverloads
        fun asBoolean(value: Any?, def: Boolean?): Boolean? {
            if (value is Boolean) {
                return value
            }
            return def
        }

        @JvmOverloads
        fun asInt(value: Any?, def: Int = 0): Int {
            if (value is Int) {
                return value
            }
            return def
        }

        @JvmOverloads
        fun asString(value: Any?, def: String = ""): String {
            if (value is String) {
                return value
            }
            return def
        }

        fun setTestMode(testMode: Boolean) {
            Companion.testMode = testMode
        }

        fun setPackageName(packageName: String) {
            Companion.packageName = packageName
        }

        /**
         * Gives each non-main process its own WebView data directory, using its process name as
         * the suffix, on API 28 and later only. WebView needs this before its first use in the
         * process, and the flag check keeps it to one call.
         */
        fun setDataDirectorySuffix(context: Context) {
            runCatching {
                // This return exits setDataDirectorySuffix itself, because runCatching is inlined.
                if (isDataDirSuffixSetValue()) {
                    return
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    return
                }
                val pn = getCurrentProcessName(context)
                // Nothing is set in the main process; if no process name was found the result is
                // an empty string, which differs from the package name, so the package name is
                // used as the suffix.
                if (pn != null && pn != context.packageName) { // 非主进程
                    WebView.setDataDirectorySuffix(pn.ifEmpty { context.packageName })
                    setDataDirSuffixSet(true)
                }
            }.onFailure { tr ->
                tr.printStackTrace()
                // Any thrown error is only logged, leaving dataDirSuffixSet unchanged.
                Log.e(TAG, "set data directory error, process")
            }
        }

        fun setDataDirSuffixSet(dataDirSuffixSet: Boolean) {
            Companion.dataDirSuffixSet = dataDirSuffixSet
        }
        /**
         * An empty uid or any error counts as sampled in; the return inside runCatching exits
         * shouldSample directly.
         */
        fun shouldSample(uid: String, rate: Double): Boolean {
            return runCatching {
                if (uid.isEmpty()) {
                    return true
                }
                isSampledIn(uid, rate)
            }.getOrElse {
                it.printStackTrace()
                true
            }
        }
        /**
         * Reports free data space, opens sos.zip for the current ABI inside the OBB, streams its
         * entries and extracts one into getObbLibDir. Each outcome sends its own event:
         * obb_not_found, decompress_cost with a success flag and elapsed milliseconds, or
         * decompress_so_file_exception. Needs init to have run, because getAbi depends on the
         * cached CPU architecture.
         */
        fun decompressSoFile(context: Context, soFileName: String) {
            var zipFile: ZipFile? = null
            try {
                val availDataSize = CyrirenUtil.getDataAvailableBytes()
                val event = HashMap<String, String>().apply {
                    this["name"] = "decompress_so_file"
                    this["code"] = availDataSize.toString()
                    this["desc"] = soFileName
                }
                TDMReportUtil.reportEvent3("ei", event)

                // 记录开始时间
                val startTime = System.currentTimeMillis()
                val obbFile = File(getObbFilePath(context))
                // The inner zip sits at a fixed path whose ABI folder comes from getAbi, either
                // arm64-v8a or armeabi-v7a.
                val pathInZip = "ShadowTrackerExtra/Content/libs/" + getAbi() + "/sos.zip"
                // getObbFilePath returns its backup path without checking it and an empty path on
                // error, so this check covers both; the event records the paths tried and free
                // space, and nothing is extracted.
                if(!obbFile.exists()){
                    val availDataSize = CyrirenUtil.getDataAvailableBytes()
                    var param =  mapOf(
                        "obb_path" to obbFile.path,
                        "sos_zip_Path" to pathInZip
                    )
                    Log.d(TAG, "decompressSoFile obbFile not exit obbFile:$obbFile availDataSize:$availDataSize")
                    val event = HashMap<String, String>().apply {
                        this["name"] = "obb_not_found"
                        this["pkg_id"] = context.packageName
                        this["size"] = availDataSize.toString()
                        this["desc"] = Gson().toJsonTree(param).toString()
                    }
                    TDMReportUtil.reportEvent3("ei", event)
                    return
                }
                val destDir = getObbLibDir(context)
                if (!destDir.exists()) {
                    destDir.mkdirs()
                }
                // The OBB is opened as a ZipFile, and the nested sos.zip entry is read as a stream
                // through ZipInputStream instead of being unpacked to disk first.
                zipFile = ZipFile(obbFile.path)
                val zipEntry = zipFile.getEntry(pathInZip)
                val inputStream = zipFile.getInputStream(zipEntry)
                val zipInputStream = ZipInputStream(inputStream)

                // 读取zip文件中的条目
                var entry: ZipEntry?
                while (zipInputStream.nextEntry.also { entry = it } != null) {
                    // Entries are scanned in order and the first whose name equals soFileName or
                    // ends with /soFileName is extracted, so lib/libapp.so matches libapp.so while
                    // mylibapp.so does not.
                    val entryName = entry?.name
                    // 条目路径必须位于目标目录内
                    if (entryName != null) {
                        // Rejects any entry whose resolved path would leave destDir, such as ../x;
                        // appending the separator also stops a sibling folder sharing destDir's
                        // name prefix. The SecurityException ends extraction through the catch
                        // block.
                        val canonicalPath = File(destDir, entryName).canonicalPath
                        if (!canonicalPath.startsWith(destDir.canonicalPath + File.separator)) {
                            throw SecurityException("Illegal this: $entryName")
                        }
                    }
                    // 检查条目名称，前面的路径可能包含子文件夹，只需要比较文件名
                    if (entryName == soFileName || (entryName != null && entryName.endsWith("/$soFileName"))) {
                        // 找到目标文件，将其写入到指定目录
                        val copySuccess = writeStreamToFile(zipInputStream, soFileName, destDir.path)
                        // 记录结束时间
                        val endTime = System.currentTimeMillis()
                        val event = HashMap<String, String>().apply {
                            this["name"] = "decompress_cost"
                            // code is "1" only when writeStreamToFile returned true; duration
                            // spans from before opening the OBB to the end of the copy.
                            this["code"] = if (copySuccess) "1" else "0"
                            this["size"] = availDataSize.toString()
                            this["duration"] = (endTime - startTime).toString()
                        }
                        TDMReportUtil.reportEvent3("ei", event)

                        // Later entries with the same name are ignored.
                        break
                    }
                }
                // When no entry matches, the streams are closed and nothing is written or reported
                // beyond the opening event.
                inputStream.close()
                zipInputStream.close()
            } catch (e: Throwable) {
                Log.e(TAG, "decompressSoFile", e)
                val event = HashMap<String, String>().apply {
                    this["name"] = "decompress_so_file_exception"
                    this["desc"] = TDMReportUtil.getTruncatedStackTrace(e)
                }
                TDMReportUtil.reportEvent3("ei", event)

                // 当异常是 IOException 时删除 tmp 文件
                if (e is IOException) {
                    // An IOException can leave a partly written soFileName.tmp, so it is deleted;
                    // an already finished target file is left alone.
                    val destDir = getObbLibDir(context)
                    if (!destDir.exists()) {
                        return
                    }
                    val tmpFile = File(destDir.path + "/" + soFileName + ".tmp")
                    if (tmpFile.exists()) {
                        tmpFile.delete()
                    }
                }
            } finally {
                // Closing the outer ZipFile is wrapped so a close failure cannot replace the
                // outcome already handled above.
                runCatching { zipFile?.close() }
            }
        }

        /**
         * Copies the stream into soFileName.tmp in 4 KB chunks and only then renames it to
         * soFileName, so the target never appears half written. Returns the rename result; when
         * the target already exists it is kept and true is returned. Any failure closes the
         * output, deletes the temp file and returns false.
         */
        private fun writeStreamToFile(inputStream: InputStream, soFileName: String, targetPath: String): Boolean {
            var fos: FileOutputStream? = null
            return try {
                val tmpFile = File("$targetPath/$soFileName.tmp")
                val targetFile = File("$targetPath/$soFileName")
                val bis = BufferedInputStream(inputStream)
                fos = FileOutputStream(tmpFile.path)
                val buffer = ByteArray(4096)
                var read = bis.read(buffer)
                while (read != -1) {
                    fos.write(buffer, 0, read)
                    read = bis.read(buffer)
                }
                inputStream.close()
                bis.close()
                fos.close()
                if (!targetFile.exists()) {
                    tmpFile.renameTo(targetFile)
                } else true
            } catch (e: Throwable) {
                Log.e(TAG, "", e)
                runCatching { fos?.close() }
                File("$targetPath/$soFileName.tmp").delete()
                false
            }
        }

        /**
         * API 24 and later parse in compact mode; older versions use the single-argument overload.
         */
        fun fromHtml(finalHtml: String): Spanned {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(finalHtml, Html.FROM_HTML_MODE_COMPACT)
            } else {
                Html.fromHtml(finalHtml)
            }
        }
        /**
         * Hashes the UTF-8 bytes and formats them as lowercase hex; %032x keeps leading zeros, so
         * the length is always 32, which isSampledIn relies on.
         */
        private fun md5Text(input: String): String {
            return try {
                val md = MessageDigest.getInstance("MD5")
                val mdBytes = md.digest(input.toByteArray(StandardCharsets.UTF_8))
                val bigInt = BigInteger(1, mdBytes)
                String.format("%032x", bigInt)
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException("Failed to generate hash", e)
            }
        }
        /**
         * Returns the cached or freshly loaded version code, or 0 when init has not supplied
         * appContext or loading throws.
         */
        fun getVersionCode(): Int {
            try {
                appContext?.let {
                    return loadVersionCode(it)
                }
            } catch (e: Throwable) {
                Log.e(TAG, "", e)
            }
            return 0
        }
        /**
         * Free bytes on the given path or, when null, on primary external storage; returns 0
         * whenever external storage is not mounted, even if extPath points elsewhere.
         */
        fun getExternalAvailableBytes(extPath: String?): Long {
            val state = Environment.getExternalStorageState()
            if (Environment.MEDIA_MOUNTED != state) {
                return 0
            }
            val targetPath = if (extPath != null) {
                extPath
            } else {
                Environment.getExternalStorageDirectory().path
            }
            val stat = StatFs(targetPath)
            val size = stat.blockSizeLong
            // Available blocks times block size, e.g. 1000 blocks of 4096 bytes gives 4096000.
            return stat.availableBlocksLong * size
        }
        fun getDataAvailableBytes(): Long { // 获取 Android 数据区的可用字节数
            val dataDir = Environment.getDataDirectory()
            val stat = StatFs(dataDir.path)
            val blockSize = stat.blockSizeLong
            val availableBlocks = stat.availableBlocksLong
            return availableBlocks * blockSize // 返回可用字节数
        }
        /**
         * Detects lazily on first use and relies on init having set appContext.
         */
        fun getCpuArch(): String{
            if(appContext == null){
                Log.e(TAG,"call init first")
            }
            if (cpuArch.isEmpty()) {
                detectCpuArch(appContext!!)
            }
            return cpuArch
        }
         /**
          * In profile mode, points the Flutter engine at libapp.so in getObbLibDir, the directory
          * decompressSoFile extracts into, by adding --aot-shared-library-name to the arguments
          * read from the launch intent; otherwise those arguments are returned unchanged.
          */
         fun createFlutterLaunchConfig(
            context: Context,
            launchIntent: Intent,
            isProfile: Boolean
        ): FlutterShellArgs {
            val builder: FlutterShellArgs = FlutterShellArgs.fromIntent(launchIntent)
            if (isProfile) {
                val appPath: String = getObbLibDir(context).toString() + "/libapp.so"
                builder.add("--aot-shared-library-name=$appPath")
            }
            return builder
        }

        /**
         * Only "arm64" maps to arm64-v8a; any other value, including an empty one, maps to
         * armeabi-v7a.
         */
        fun getAbi():String =
             if(getCpuArch() == "arm64"){
                 "arm64-v8a"
            }else{
                 "armeabi-v7a"
             }

        /**
         * Returns the first launcher activity of this package whose class name does not contain
         * "leak" (case-sensitive), following the order queryIntentActivities returns, or null when
         * none qualifies.
         */
        fun getLauncherActivity(context: Context): String? {
            val intent = Intent(android.content.Intent.ACTION_MAIN).apply {
                addCategory(android.content.Intent.CATEGORY_LAUNCHER)
                `package` = context.packageName
            }
            val pm = context.packageManager
            val resolveInfoList = pm.queryIntentActivities(intent, 0)
            resolveInfoList.forEach { resolveInfo ->
                val packageName = resolveInfo.activityInfo.packageName
                val className = resolveInfo.activityInfo.name
                Log.d(TAG, "Package Name: $packageName, Class Name: $className")
                if(!className.contains("leak")){
                    return className
                }
            }
            return null // 如果没有找到启动 Activity
        }
        /**
         * Builds main.<versionCode>.<package>.obb, e.g. main.120.com.example.app.obb for version
         * 120, in the OBB directory; if absent there, returns the path under filesDir/obbstore
         * without checking it. Any error yields an empty string.
         */
        fun getObbFilePath(context: Context): String{
            return try {
                val obbDir = context.obbDir
                val assetName = "main.${loadVersionCode(context)}.${context.packageName}.obb"
                var obbFile = File(obbDir.absolutePath, assetName)
                if(!obbFile.exists()){
                    Log.e(TAG,"getObbFilePath obbFile not exist obbFile:$obbFile use backup path")
                    obbFile = File(context.filesDir, "obbstore/$assetName")
                }
                obbFile.absolutePath
            } catch (e: Throwable) {
                Log.e(TAG, "getObbFilePath", e)
                ""
            }
        }
        fun getPackageNameValue():String{
            return packageName
        }
        /**
         * On API 28 and later asks Application.getProcessName; older versions reflect on
         * ActivityThread, using currentProcessName from API 18 and currentPackageName before that.
         * Returns an empty string if reflection fails.
         */
        private fun getProcessName2(): String {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Application.getProcessName()
            }
            try {
                val clazz = Class.forName("android.app.ActivityThread")
                val mid = clazz.getDeclaredMethod(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) "currentProcessName" else "currentPackageName")
                return mid.invoke(null) as String
            } catch (tr: Throwable) {
                Log.e(TAG, "getProcessName e=$tr")
                return ""
            }
        }
        /**
         * Finds this process by matching its pid among ActivityManager's running processes;
         * returns an empty string when no entry matches.
         */
        fun getCurrentProcessName(context: Context): String {
            val activityManager = context
                    .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val procInfos = activityManager.runningAppProcesses
            for (appProcess in procInfos) {
                if (appProcess.pid == Process.myPid()) {
                    return appProcess.processName
                }
            }
            return ""
        }
        /**
         * Uses UTF-8 form encoding, so a space becomes + and & becomes %26; any exception yields
         * an empty string.
         */
        fun urlEncode(value: String?): String {
            return try {
                URLEncoder.encode(value, "UTF-8") ?: ""
            } catch (t: Throwable) {
                t.printStackTrace()
                return ""
            }
        }
        /**
         * One directory per version code and ABI, e.g. filesDir/obblib/120/arm64-v8a, so libraries
         * extracted for one app version sit apart from those of another. On error returns
         * File(""), whose exists() is false.
         */
        fun getObbLibDir(context: Context): File {
            return try {
                val abi = getAbi()
                File(context.filesDir, "obblib/${loadVersionCode(context)}/$abi")
            } catch (e: Throwable) {
                e.printStackTrace()
                Log.e(TAG, "", e)
                File("")
            }
        }
        /**
         * Reads versionCode from PackageInfo once and caches it; a failure returns 0 without
         * caching, so the next call tries again.
         */
        private fun loadVersionCode(context: Context): Int {
            return runCatching {
                if (versionCode < 0) {
                    versionCode = context.packageManager!!
                            .getPackageInfo(context.packageName, 0).versionCode
                }
                return versionCode
            }.getOrElse {
                Log.e(TAG, "", it)
                0
            }
        }
        /**
         * Decides from the native library directory path: one containing arm64 sets "arm64", any
         * other path sets "armv7". The report in finally always runs, sending the last path
         * segment, the full path if that step failed, or unknown if the directory could not be
         * read.
         */
        private fun detectCpuArch(context: Context) {
            var desc = "unknown"
            try {
                val nativeLibraryDir: String = context.applicationInfo.nativeLibraryDir
                desc = nativeLibraryDir
                if (nativeLibraryDir.contains("arm64")) {
                    AppLog.debug(TAG, "nativeLibraryDir 64:$nativeLibraryDir")
                    cpuArch = "arm64"
                } else {
                    AppLog.debug(TAG, "nativeLibraryDir 32:$nativeLibraryDir")
                    cpuArch = "armv7"
                }
                desc = nativeLibraryDir.substring(nativeLibraryDir.lastIndexOf("/") + 1)
            } catch (e: Throwable) {
                e.printStackTrace()
                AppLog.error(TAG, "getCpuArc failed", e)
            } finally {
                //报告打印信息
                runCatching {
                    val event = HashMap<String, String>().apply {
                        this["name"] = "read_nativeLibraryDir_value"
                        this["desc"] = desc
                    }
                    TDMReportUtil.reportEvent3("ei", event)
                }.onFailure {
                    it.printStackTrace()
                }
            }

        }
        /**
         * Sets up file logging once per process: loads the marsxlog native library through
         * ReLinker before AppLog.init, writes under the external files log directory, and uses
         * VERBOSE when debugging and INFO otherwise.
         */
        private fun initLog(context: Context, processLabel: String, isDebug: Boolean) {
            runCatching {
                //避免重复init
                if (logInitialized) {
                    Log.d(TAG, "init already")
                    return
                }
                ReLinker.loadLibrary(context,"marsxlog");
                Log.d(TAG, "init log now")
                val baseDir = context.getExternalFilesDir(null)
                val logDir = File(baseDir, "log")
                if (!logDir.exists()) {
                    logDir.mkdirs()
                }
                AppLog.init(context, isDebug, logDir.absolutePath, processLabel)
                AppLog.setLevel(if (isDebug) Level.VERBOSE else Level.INFO)
                AppLog.info(TAG, "tlog init done. debug:$isDebug")
                logInitialized = true
            }.onFailure{
                it.printStackTrace()
                Log.e(TAG, "init log failed", it)
            }
        }

        /**
         * Maps the guid's MD5 to a fraction in [0, 1) by dividing by 2^128 (4 bits per hex digit
         * times 32 digits) and samples it in when the fraction is at most rate. A hash of 8
         * followed by zeros gives 0.5, so it passes for rate 0.5 but not 0.3.
         */
        private fun isSampledIn(guid: String, rate: Double): Boolean {
            val md = md5Text(guid)
            val base = BigInteger(md, 16)
            val maxBinary = BigInteger.valueOf(2L).pow(4 * md.length)
            val value = base.toDouble() / maxBinary.toDouble()
            return value <= rate
        }
        fun isTestMode(): Boolean {
            return testMode
        }
        fun isDataDirSuffixSetValue(): Boolean {
            return dataDirSuffixSet
        }
        /**
         * Hex-encodes each digest byte as two lowercase digits, giving 32 characters; any
         * exception returns an empty string instead of throwing.
         */
        fun md5(bytes: ByteArray): String = try {
            val md = MessageDigest.getInstance("MD5").digest(bytes)
            md.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        /**
         * Records the application context on every call, then runs the one-time setup until it
         * completes once; a thrown error is logged and leaves resInitialized false, so the next
         * call repeats it.
         */
        fun init(context: Context, initCpuArch: Boolean) {
            appContext = context.applicationContext
            if (resInitialized) {
                AppLog.debug(TAG, "cyriren app util(necessary res) is inited")
                return
            }
            runCatching {
                val pkg = context.packageName
                setPackageName(pkg)
                setDataDirectorySuffix(context)
                // Debug logging is on for debuggable builds or when a file named verbose exists in
                // the external log directory; a tdm_verbose file likewise switches on reporting
                // debug.
                val isDebuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 ||
                        File(context.getExternalFilesDir("log"), "verbose")
                                .exists()
                val isTdmDebuggable = File(context.getExternalFilesDir("log"), "tdm_verbose")
                        .exists()
                // A process name equal to the package name marks the main process and a :plugin
                // suffix the plugin process; any other process skips log setup.
                val proc = getProcessName2()
                val isMain = proc == context.packageName
                val isPlugin = proc.endsWith(":plugin")
                Log.d(TAG, "proc name:$proc isDebuggable:$isDebuggable isMain:$isMain isPlugin:$isPlugin")
                runCatching {
                    MmkvUtil.init(context.applicationContext)
                }.onFailure{
                    it.printStackTrace()
                }
                if (isMain) {
                    initLog(context, "cyriren_main", isDebuggable)
                } else if (isPlugin) {
                    initLog(context, "app", isDebuggable)
                }
                // Reporting starts before detectCpuArch, which sends its result through
                // TDMReportUtil.
                TDMReportUtil.init(context, isTdmDebuggable)
                CoreNet.getInstance().setEnv(2)
                if (initCpuArch) {
                    detectCpuArch(context)
                }
                resInitialized = true
            }.onFailure{
                AppLog.error(TAG, "", it)
            }
            return
        }
    }
}
