/*
 * Fetches patch package info from the server, then either turns the feature off and wipes local
 * files, or downloads, verifies and unzips a zip named by its md5 under the app's external "conch"
 * directory. getPatchInfo starts the flow from a CoreNet callback, which calls downloadPatch;
 * downloadPatch either reuses a cached zip or streams a fresh one on an OkHttp worker thread, and
 * both paths end in unzipPatch. The volatile downloading and stopRequested flags are shared
 * between the caller and that worker thread, and lastDownloadTime is the start point for every
 * reported duration. init must run before anything else, because appContext is lateinit.
 */
package com.alletia.flutter.engine

import android.annotation.SuppressLint
import android.content.Context
import app.cyriren.util.FileUtil
import app.cyriren.util.MMKVUtil
import app.cyriren.util.UserManager
import com.alletia.common.log.Logger2
import com.alletia.flutter.im.Flags
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.net.INetCallback
import com.alletia.cyriren.utils.report.TDMReportUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * 下载资源包
 */
@SuppressLint("StaticFieldLeak")
object ConchDownloader {

    /**
     * Reading this before init has run throws UninitializedPropertyAccessException, which fails
     * every path that needs the download root.
     */
    private lateinit var appContext: Context
    /**
     * Set on the caller thread and cleared on the OkHttp thread; getPatchInfo reads it so a second
     * response does not start a parallel download.
     */
    @Volatile
    private var downloading: Boolean = false
    /**
     * Checked once per 4096-byte chunk, so a stop takes effect at the next read rather than at
     * once.
     */
    @Volatile
    private var stopRequested: Boolean = false
    /**
     * Reset when a download or an unzip starts, so each report's duration counts from whichever of
     * these ran last, or from when the object was first loaded.
     */
    private var lastDownloadTime: Long = System.currentTimeMillis()

    fun init(context: Context) {
        appContext = context
    }

    /**
     * getExternalFilesDir returns null when external storage is unavailable, and callers must
     * handle that.
     */
    private fun getDownloadRoot(): String? = appContext.getExternalFilesDir("conch")?.absolutePath

    /**
     * Creates the md5-named directory as a side effect, so a later exists() check on it succeeds
     * even when nothing was extracted.
     */
    private fun getUnzipDir(md5: String): String? {
        val file = File(getDownloadRoot(), md5)
        if (!file.exists()) {
            file.mkdirs()
        }
        return file.absolutePath
    }

    /**
     * Keeps only entries whose absolute path contains the md5, "debug" or ".json" and deletes the
     * rest; with md5 "abc", "abc/" and "abc.zip" stay and an older "def.zip" is removed.
     */
    private fun cleanStalePatches(md5: String) {
        try {
            val root = getDownloadRoot()
            // A null root or a missing directory throws here, and the catch below only logs it.
            File(root).listFiles()!!.forEach {
                val path = it.absolutePath
                if (!path.contains(md5) && !path.contains("$md5.zip") &&
                    !path.contains("debug") && !path.contains(".json")
                ) {
                    Logger2.b(
                        TAG,
                        "delete stale file $path"
                    )
                    FileUtil.deleteRecursively(it)
                }
            }
        } catch (e: Throwable) {
            Logger2.d(
                TAG,
                "clean stale patch failed",
                e
            )
        }
    }

    private fun downloadPatch(packInfo: PatchInfo) {
        lastDownloadTime = System.currentTimeMillis()
        val downloadRoot = getDownloadRoot()
        if (downloadRoot == null) {
            Logger2.g(
                TAG,
                "storage available but download path return null"
            )
            return
        }
        val outFile = File(downloadRoot, packInfo.md5 + ".zip")
        val file = File(downloadRoot, packInfo.md5.toString())
        // This checks only that the unzip directory exists; unzipPatch checks its contents
        // separately.
        val isCacheValid = file.exists()
        // Skips the network only when size, md5 and the unzip directory all match. Unlike the
        // network path, this path writes neither conch_on nor conch_md5.
        if (outFile.exists()
            && outFile.length() == packInfo.fileSize
            && checkMd5(outFile, packInfo)
            && isCacheValid
        ) {
            Logger2.g(
                TAG,
                "conch file already downloaded"
            )
            packInfo.zipPath = outFile.absolutePath
            unzipPatch(packInfo)
            return
        }
        Logger2.g(
            TAG, "start download conch file cacheValid: "
                    + isCacheValid + " outFile len:" + outFile.length()
        )
        outFile.parentFile?.mkdirs()
        val request =
            Request.Builder().url(packInfo.fileUrl).build()
        // Runs on the caller's thread before the request is queued, so stale packages are gone
        // before the new file lands.
        cleanStalePatches(packInfo.md5)
        // Both flags are set before enqueue so a stop request or a repeat getPatchInfo sees this
        // download as running. Resetting stopRequested keeps an earlier stop from aborting this
        // one.
        downloading = true
        stopRequested = false
        OkHttpClient().newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    downloading = false
                    reportDownloaded(-1, "net or api err")
                    Logger2.g(
                        TAG,
                        "OkHttpClient request onFailure"
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    var `is`: InputStream? = null
                    Logger2.g(
                        TAG,
                        "onResponse : " + response.code() + "  tid: " + Thread.currentThread().id
                    )
                    val buf = ByteArray(4096)
                    var out: BufferedOutputStream? = null
                    try {
                        // Streams into a temporary file in the same directory, so outFile holds
                        // only a fully written download and the rename stays within one directory.
                        val tmpF = File.createTempFile("conch", ".zip", outFile.parentFile)
                        out = BufferedOutputStream(FileOutputStream(tmpF))
                        var len = 0
                        var sum = 0
                        `is` = response.body()?.byteStream()
                        // A null body makes the !! throw, and the catch reports it with code -2.
                        while (`is`!!.read(buf).also { len = it } != -1) {
                            // Returning here still runs finally, which closes both streams and
                            // clears downloading.
                            if (stopRequested) {
                                Logger2.b(
                                    TAG,
                                    "download task is stopped"
                                )
                                downloading = false
                                return
                            }
                            out.write(buf, 0, len)
                            sum += len
                        }
                        out.flush()
                        // Reports 0 when the rename succeeds and 1 when it fails; the md5 check
                        // below runs against outFile in either case.
                        val suc = tmpF.renameTo(outFile)
                        reportDownloaded(if (suc) 0 else 1, "")
                        Logger2.b(
                            TAG,
                            "renameSuc: " + suc + " sum:" + sum + " outFile:" + outFile + " tmpFile:" + tmpF
                        )
                        // On a mismatch the zip is deleted, so the next getPatchInfo downloads
                        // again instead of reusing it.
                        if (checkMd5(outFile, packInfo)) {
                            Logger2.g(
                                TAG,
                                "download assets file finished, unziping..."
                            )
                            packInfo.zipPath = outFile.absolutePath
                            val result = unzipPatch(packInfo)
                            Logger2.g(
                                TAG,
                                "unzip result:$result"
                            )
                            // conch_on stores whether unzipping succeeded, and conch_md5 records
                            // which package produced that result.
                            MMKVUtil.putBoolean("conch_on", result)
                            MMKVUtil.putString("conch_md5", packInfo.md5)
                        } else {
                            Logger2.g(
                                TAG,
                                "download assets file finished, but md5 not match"
                            )
                            outFile.delete()
                        }
                        downloading = false
                    } catch (th: Throwable) {
                        Logger2.d(
                            TAG,
                            "download err",
                            th
                        )
                        downloading = false
                        // The description joins the HTTP code with the message; for a 404 and
                        // message "x" it is "404x", and a null message gives "404null".
                        reportDownloaded(-2, response.code().toString() + th.message)
                    } finally {
                        // Clears downloading on every exit, including the stop return and the
                        // error path.
                        try {
                            downloading = false
                            `is`?.close()
                            out?.close()
                        } catch (th: Throwable) {
                            Logger2.d(
                                TAG,
                                "io close stream err",
                                th
                            )
                        }
                    }
                }

            })
    }

    /**
     * Returns false when the file, packInfo or its md5 is null; otherwise it compares the computed
     * digest string exactly.
     */
    private fun checkMd5(file: File?, packInfo: PatchInfo?): Boolean {
        val md5 = file?.let { FileUtil.md5(it) }
        return null != packInfo?.md5 && packInfo.md5 == md5
    }

    /**
     * Extraction counts as complete only when both conch_result_main.dat and page_config.json
     * exist in the md5 directory.
     */
    private fun isUnzipped(packInfo: PatchInfo): Boolean {
        val unzipDir = File(getUnzipDir(packInfo.md5))
        val exists = unzipDir.exists()
        val unzipFileExists = File(
            unzipDir,
            "conch_result_main.dat"
        ).exists()
        val unzipJsonExists = File(
            unzipDir,
            "page_config.json"
        ).exists()
        return exists && unzipFileExists && unzipJsonExists
    }

    /**
     * Report codes are 0 (rename ok), 1 (rename failed), -1 (request failure) and -2 (exception
     * while streaming).
     */
    private fun reportDownloaded(code: Int, desc: String) {
        val map: MutableMap<String, String> = HashMap()
        map["name"] = "conch_downloaded"
        val duration = System.currentTimeMillis() - lastDownloadTime
        map["duration"] = "$duration"
        map["code"] = "$code"
        map["desc"] = desc
        TDMReportUtil.reportEvent3("ei", map)
    }

    /**
     * Report codes are 0 (done), -1 (a stream failed to close) and -2 (any exception, including a
     * rejected entry path).
     */
    private fun reportUnzip(code: Int, desc: String) {
        val map: MutableMap<String, String> = HashMap()
        map["name"] = "conch_unzip"
        val duration = System.currentTimeMillis() - lastDownloadTime
        map["duration"] = "$duration"
        map["code"] = "$code"
        map["desc"] = desc
        TDMReportUtil.reportEvent3("ei", map)
    }

    /**
     * Only sets the flag; the transfer loop reads it on its next chunk, and a download already
     * past the loop goes on to unzip.
     */
    private fun stopDownloadTask() {
        Logger2.b(
            TAG,
            "try to stop download task"
        )
        if (downloading) {
            stopRequested = true
        }
    }

    /**
     * Returns true when the package is already extracted or was extracted without error, and false
     * otherwise; every exception is caught and reported here.
     */
    private fun unzipPatch(packInfo: PatchInfo): Boolean {
        var errMsg = ""
        var zip: ZipFile? = null
        return try {
            val isUnzip = isUnzipped(packInfo)
            if (isUnzip) {
                Logger2.c(
                    TAG,
                    "conch unzipped, skip"
                )
                return true
            }
            // Reset so the unzip report measures extraction time only.
            lastDownloadTime = System.currentTimeMillis()
            val unzipPath = getUnzipDir(packInfo.md5)
            if (unzipPath == null) {
                Logger2.c(
                    TAG,
                    "assets file download but unzip path return null"
                )
                return false
            }
            val unzipDir = File(unzipPath)
            // Wipes any partial earlier extraction, so leftover marker files cannot make
            // isUnzipped pass.
            FileUtil.deleteRecursively(unzipDir)
            if (!unzipDir.exists()) {
                unzipDir.mkdirs()
            }
            Logger2.g(
                TAG,
                "start unzip file " + packInfo.zipPath + " ..."
            )
            zip = ZipFile(packInfo.zipPath)
            val entries = zip.entries()
            var isErr = false
            val buf = ByteArray(2048)
            while (entries.hasMoreElements()) {
                val entry: ZipEntry = entries.nextElement()
                val entryPath = entry.name
                // Entries with empty names and macOS resource-fork entries under "__MACOSX" are
                // skipped.
                if (entryPath.isEmpty() || entryPath.startsWith("__MACOSX")) {
                    continue
                }
                val f = File(unzipPath, entryPath)
                if (entry.isDirectory) {
                    f.mkdirs()
                    continue
                }
                // Every file must resolve inside unzipDir. An entry such as "../x" resolves
                // outside it and throws SecurityException, which the outer catch turns into report
                // -2 and false.
                val canonicalizedUnzipPath = File(unzipPath, entry.name).canonicalPath
                if (!canonicalizedUnzipPath.startsWith(
                        unzipDir.canonicalPath + File.separator
                    )
                ) {
                    throw SecurityException("Illegal this: " + entry.name)
                }
                val inputStream = zip.getInputStream(entry)
                val `is` = BufferedInputStream(inputStream)
                f.parentFile?.mkdirs()
                val fos = FileOutputStream(f)
                var len = 0
                // A copy failure closes both streams and rethrows to the outer catch, which stops
                // the whole unzip.
                try {
                    while (`is`.read(buf).also { len = it } != -1) {
                        fos.write(buf, 0, len)
                    }
                    fos.flush()
                } catch (e: Throwable) {
                    runCatching { fos.close() }
                    runCatching { `is`.close() }
                    throw e
                }
                // A failure to close sets isErr and stops the loop, so the result is false with
                // report -1.
                try {
                    `is`.close()
                    fos.close()
                    inputStream.close()
                } catch (e: Throwable) {
                    Logger2.d(
                        TAG,
                        "unzip err",
                        e
                    )
                    isErr = true
                    errMsg = e.message.orEmpty()
                    break
                }
            }
            reportUnzip(if (isErr) -1 else 0, "")
            return if (isErr) {
                Logger2.c(
                    TAG,
                    "unzip err: $errMsg"
                )
                false
            } else {
                Logger2.g(
                    TAG,
                    "unzip file done"
                )
                true
            }
        } catch (e: Throwable) {
            reportUnzip(-2, e.message.orEmpty())
            Logger2.d(
                TAG,
                "unzip assets file err: ",
                e
            )
            false
        } finally {
            // Closes the archive on every exit, including the early already-unzipped return, when
            // zip is still null.
            runCatching { zip?.close() }
        }
    }

    /**
     * Continues only when Flags.OFF is true; otherwise it logs and returns without any request.
     */
    fun getPatchInfo() {
        if (!Flags.OFF){
            Logger2.g(TAG, "non conch mode, version: " + UserManager.getInstance().appVersion)
            return
        }
        val url = "config/client_version_update"
        CoreNet.getInstance().post2(
            url,
            null,
            object : INetCallback<PatchInfo> {
                override fun onResult(code: Int, msg: String, data: PatchInfo?) {
                    val map: MutableMap<String, String> = HashMap()
                    map["name"] = "get_conch_info"
                    val e = System.currentTimeMillis() - lastDownloadTime
                    map["duration"] = "${e}"
                    // Reports 0 only when code is 0 and the data has a non-empty fileUrl;
                    // otherwise it reports -1001.
                    map["code"] =
                        "${if (code == 0 && data != null && data.fileUrl.isNotEmpty()) 0 else -1001}"
                    map["desc"] = msg
                    map["extra"] = "${data?.fileUrl}"
                    TDMReportUtil.reportEvent3("ei", map)
                    Logger2.b(
                        TAG,
                        "conch update data: $data"
                    )
                    if (data == null) {
                        Logger2.c(
                            TAG,
                            "get patch file error:code:" + code + " msg:" + msg
                        )
                        return
                    }
                    // On rollback or an empty URL this stops any transfer, clears conch_on and
                    // deletes the whole root, including the debug and .json files that
                    // cleanStalePatches keeps.
                    if (data.shouldRollbackFlag || data.fileUrl.isEmpty()) {
                        Logger2.c(
                            TAG,
                            "disable conch"
                        )
                        stopDownloadTask()
                        MMKVUtil.putBoolean("conch_on", false)
                        FileUtil.deleteRecursively(File(getDownloadRoot()))
                        return
                    }
                    // Set before any download finishes; the network path later overwrites it with
                    // the unzip result.
                    MMKVUtil.putBoolean("conch_on", true)
                    // A response that arrives during a download is dropped, not queued.
                    if (!downloading) {
                        downloadPatch(data)
                    } else {
                        Logger2.b(
                            TAG,
                            "now is DownLoading, wait current task finish"
                        )
                    }
                }
            }
        )
    }

    private const val TAG = "ConchDownloader"
}
