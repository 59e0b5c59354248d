/*
 * Runs a single downloader that fetches a patch archive described by a remote config, stores it,
 * and extracts it into a directory named after its md5, telling listeners on the main thread how
 * each phase ended. checkBackDataAndDownload starts the flow: it reports any already extracted
 * patch rebuilt from MMKV, then calls requestAppSoConfig. The server answer then revokes the
 * current patch, skips an unchanged md5, or calls downloadPatchZip. The download resumes from the
 * bytes already on disk with a Range request, checks the md5 of the whole file, and hands it to
 * unzipAppSoFile, which records the md5, path and version in MMKV. The volatile downloading and
 * cancelled flags and the shared appSoPatchInfo connect these steps across the main thread and
 * OkHttp's callback thread. Failed API calls and downloads are retried through delayed handler
 * messages.
 */
package com.alletia.flutter.hotfix.libapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.common.log.AppLog
import com.alletia.cyriren.utils.FileUtils2
import com.alletia.cyriren.utils.CyrirenUtil
import com.alletia.cyriren.utils.MmkvUtil
import com.alletia.cyriren.utils.UserManager
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.net.Const
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.net.INetCallback
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.lang.reflect.Type
import java.util.zip.ZipFile
import kotlin.jvm.JvmStatic
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The constructor is private, so the only instance comes from getInstance and every caller shares
 * its flags, its patch info and its listener list.
 */
class HotfixLibAppDownloader private constructor(){

    /**
     * The holder object is initialised on first access, so the instance is created the first time
     * getInstance is called.
     */
    private object InstanceHolder {
        val instance = HotfixLibAppDownloader()
    }

    /**
     * Set only by checkBackDataAndDownload; the download path, the storage check and the patch
     * directory all read it, so that call must come first.
     */
    private lateinit var context: Context
    /**
     * True while an API request, a download or an extraction is in flight. It is written from the
     * main thread and from OkHttp's callback thread, and cleared by reportResult and by the
     * download's finally block; downloadPatchZip and checkBackDataAndDownload return at once while
     * it is set.
     */
    @Volatile
    private var downloading = false
    /**
     * Set by cancelDownload. The download loop checks it once per chunk, and while it is set
     * reportResult turns a success into -1007.
     */
    @Volatile
    private var cancelled = false
    private var checkStartTime = 0L

    /**
     * Base for the elapsed times sent to ReportMgr. It is reset at the start of a check, of a
     * download attempt and of an extraction, so each report measures its own phase.
     */
    private var startTime = 0L

    // 当前运行的版本信息
    private var appSoPatchInfo: AppSoPatchInfo? = null

    // 内部记录是否下载重试
    private var downloadRetryCount = 0
    /**
     * Counters for the two retry loops; checkBackDataAndDownload resets both to 0 and both are
     * compared with the same MMKV limit.
     */
    private var assetApiRetryCount = 0

    /**
     * Holds at most the one listener given to the latest checkBackDataAndDownload, because that
     * call clears the list first; the list is only iterated inside handler.post, on the main
     * thread.
     */
    private var listeners: MutableList<PatchListener2> = ArrayList()
    /**
     * Bound to the main looper, so listener callbacks and both retry actions run on the main
     * thread; the two retry messages are told apart by what.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MSG_RETRY_ASSET_REQUEST_API -> requestAppSoConfig()
                MSG_RETRY_REQUEST_DOWNLOAD -> downloadPatchZip()
            }
        }
    }

    /**
     * Schedules another downloadPatchZip after 4^n seconds, where n is the new attempt number, up
     * to the MMKV limit (default 5). The waits are 4000, 16000, 64000, 256000 and 1024000 ms. Once
     * the limit is reached nothing more is scheduled.
     */
    private fun retryDownloadAppSo() {
        val count = MmkvUtil.getInt("retryDownloadAppSoPatchMaxCount", 5)
        if (downloadRetryCount < count) {
            downloadRetryCount ++
            val delay = Math.pow(4.0, downloadRetryCount.toDouble()) * 1000L
            AppLog.info(TAG, "retry download time: $downloadRetryCount delay time:$delay")
            val msg = handler.obtainMessage()
            msg.what = MSG_RETRY_REQUEST_DOWNLOAD
            handler.sendMessageDelayed(msg, delay.toLong())
        }
    }

    /**
     * Uses the same back-off as retryDownloadAppSo, but for requestAppSoConfig, with its own
     * counter and the same MMKV limit key.
     */
    private fun retryAssetApiRequest() {
        val count = MmkvUtil.getInt("retryDownloadAppSoPatchMaxCount", 5)
        if (assetApiRetryCount < count) {
            assetApiRetryCount ++
            val delay = Math.pow(4.0, assetApiRetryCount.toDouble()) * 1000L
            AppLog.info(TAG, "retry request asset api time: $assetApiRetryCount delay time:$delay")
            val msg = handler.obtainMessage()
            msg.what = MSG_RETRY_ASSET_REQUEST_API
            handler.sendMessageDelayed(msg, delay.toLong())
        }
    }

    /**
     * Extracts the archive into <patch dir>/<md5>, then stores the md5, the extracted path and the
     * ext version in MMKV and reports success. If anything throws, it reports -1006 and deletes
     * that directory. downloadPatchZip calls it both for a reused archive and after a fresh
     * download.
     */
    private fun unzipAppSoFile(localPatchZipExistPath: String?) {
        val appSoPatchInfo = this.appSoPatchInfo
        // Requires patch info with an md5 and a non-empty path; otherwise only the unzip report is
        // sent and listeners are not told.
        if (appSoPatchInfo == null || appSoPatchInfo.md5 == null || localPatchZipExistPath == "") {
            AppLog.error(TAG, "unzip file fail")
            ReportMgr.reportUnzip(-1, "appsoinfo not valid",
                (System.currentTimeMillis() - startTime).toString(), this.appSoPatchInfo?.md5.toString()
            )
            return
        }
        var errMsg = ""
        var zipFile: ZipFile? = null
        try {
            // check whether already unzipped
            if (HotfixAppSoUtilHolder.isPatchComplete() &&
                !HotfixAppSoUtilHolder.isZipMd5Changed(appSoPatchInfo.md5)
            ) {
                AppLog.debug(TAG, "already prepared..")
                ReportMgr.reportUnzip(0, "already unzipped",
                    (System.currentTimeMillis() - startTime).toString(), this.appSoPatchInfo?.md5.toString())
                appSoPatchInfo.localUnzipPath = HotfixAppSoUtilHolder.getUnzippedPath()
                reportResult(0, "successfully decompressed before", appSoPatchInfo)
                return
            }

            startTime = System.currentTimeMillis()
            // Each archive md5 gets its own directory. Deleting it first keeps leftovers from an
            // interrupted extraction of the same md5 from mixing with the new files.
            var localPatchUnzipFinalPath = HotfixAppSoUtilHolder.getPatchDir(context) + File.separator + appSoPatchInfo.md5
            AppLog.debug(TAG, "final localPatchUnzipFinalPath: $localPatchUnzipFinalPath")
            if (localPatchUnzipFinalPath == null) {
                ReportMgr.reportUnzip(-1, "unzip path return null",
                    (System.currentTimeMillis() - startTime).toString(), this.appSoPatchInfo?.md5.toString())
                reportResult(-1009, "assets file download but unzip path return null", null)
                return
            }

            // 先清空旧的解压目录
            var targetFileDir = File(localPatchUnzipFinalPath)
            FileUtils2.deleteRecursively(targetFileDir)
            if (!targetFileDir.exists()) {
                targetFileDir.mkdirs()
            }

            // Opened inside the try so the finally block closes it on every exit, including the
            // SecurityException path.
            zipFile = ZipFile(localPatchZipExistPath)
            val entries = zipFile.entries()

            var unzipFailed = false
            val buf = ByteArray(2048)
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()

                val entryName = entry.name
                // 防止 zip slip 路径穿越
                val isIlle = File(localPatchUnzipFinalPath, entryName).canonicalPath.startsWith(
                    targetFileDir.canonicalPath + File.separator
                )
                if (!isIlle) {
                    ReportMgr.reportUnzip(-1, "SecurityException",
                        (System.currentTimeMillis() - startTime).toString(), this.appSoPatchInfo?.md5.toString())
                    throw SecurityException("Illegal this: $entryName")
                }
                // Entries with an empty name or a __MACOSX path are skipped. Directories are
                // created, and files get their parent directories first because entries may come
                // in any order.
                if (entry.name.isNotEmpty() && !entryName .contains("__MACOSX")) {
                    val targetFile = File(localPatchUnzipFinalPath, entry.name)
                    if (entry.isDirectory) {
                        targetFile.mkdirs()
                    } else {
                        targetFile.parentFile?.mkdirs()
                        val inputStream = zipFile .getInputStream(entry)
                        val bs = BufferedInputStream(inputStream)
                        val fos = FileOutputStream(targetFile)
                        // A read or write failure closes the output stream and rethrows into the
                        // outer catch. A failure while closing instead sets unzipFailed and stops
                        // the loop, which reports -1006 without deleting the directory.
                        try {
                            var bytes = bs.read(buf)
                            while (bytes != -1) {
                                fos.write(buf, 0, bytes)
                                bytes = bs.read(buf)
                            }
                            fos.flush()
                        } catch (e: Throwable) {
                            try {
                                fos.close()
                            } catch (ignored: Throwable) {
                            }
                            throw e
                        }
                        try {
                            bs.close()
                            fos .close()
                            inputStream .close()
                        } catch (e: Throwable) {
                            AppLog.exception(TAG, "unzip err", e)
                            errMsg = e.message ?: ""
                            unzipFailed = true
                            break
                        }
                    }
                }
            }
            // This report only carries 0 or -1; thrown errors are reported as -3 from the catch
            // below.
            ReportMgr.reportUnzip(if (unzipFailed) -1 else 0, "",
                (System.currentTimeMillis() - startTime).toString(), this.appSoPatchInfo?.md5.toString())
            if (unzipFailed) {
                reportResult(-1006, "unzip err: $errMsg", null)
                return
            } else {
                AppLog.info(TAG, "unzip file done")
                // 解压成功后 删除压缩文件
                appSoPatchInfo.localZipPath?.let {
                    val tmp = File(it)
                    tmp.delete()
                }
                // 记录解压文件路径
                appSoPatchInfo.localUnzipPath = localPatchUnzipFinalPath
                // 缓存压缩包 MD5 值
                MmkvUtil.putString("hotfixAppSoZipMD5", appSoPatchInfo.md5)
                // 解压文件路径
                MmkvUtil.putString(HotfixAppSoUtilHolder.getUnzippedVersionKey(), localPatchUnzipFinalPath)

                // 设置当前解压版本号
                val extVersion = appSoPatchInfo.extObj?.hotfixAppSoVersion ?: ""
                // Gets an empty string when ext was missing or failed to parse in
                // requestAppSoConfig.
                MmkvUtil.putString("hotfix_app_so_version",  extVersion)
                // Listeners receive the info with localUnzipPath set. The hotfixAppSoZipMD5 value
                // stored above is what buildLocalPatchInfo reads back on the next check.
                reportResult(0, "new_patch", appSoPatchInfo)
            }
        } catch (e: Throwable) {
            ReportMgr.reportUnzip(-3, e.message ?: "",
                (System.currentTimeMillis() - startTime).toString(), this.appSoPatchInfo?.md5.toString())
            AppLog.exception(TAG, "unzip assets file err: ", e)
            reportResult(-1006, "unzip failed", null)
            // Removes the partly extracted md5 directory so a later run starts clean; a failure
            // here is only logged.
            try {
                val localPatchUnzipTempPath = HotfixAppSoUtilHolder.getPatchDir(
                    context) + File.separator + appSoPatchInfo.md5
                val localPatchUnzipTempPathFile = File(localPatchUnzipTempPath)
                FileUtils2.deleteRecursively(localPatchUnzipTempPathFile)
            } catch (ex: Throwable) {
                AppLog.exception(TAG, "delete localPatchUnzipTempPath error: ", ex)
            }
        } finally {
            try {
                zipFile?.close()
            } catch (e: Throwable) {
                AppLog.exception(TAG, "close zip err", e)
            }
            // Runs on every exit. It closes the archive, then removes every MMKV key containing
            // hotfix_app_so_version_unzipped except the current one, so only the latest
            // unzipped-path entry remains.
            AppLog.info(TAG, "clean stale version info")
            // 清理旧的解压版本信息
            MmkvUtil.removeMatching { key -> key.contains("hotfix_app_so_version_unzipped") && key != HotfixAppSoUtilHolder.getUnzippedVersionKey()  }

        }
    }

    // 检查看信息是否有效
    private fun checkPatchInfo() : Boolean {
        // Both failures report -1001 to listeners, which also clears downloading, so the caller
        // can simply return.
        if (appSoPatchInfo == null) {
            AppLog.error(TAG, "downloadPatchZip: AppSoPatchInfox error")
            reportResult(-1001, "assets error: AppSoPatchInfox obj null", null)
            return false
        }
        if (appSoPatchInfo!!.fileUrl.isEmpty()) {
            AppLog.error(TAG, "downloadPatchZip: appSoInfo error:file url empty")
            reportResult(-1001, "assets error: file url is empty", null)
            return false
        }
        return true
    }

    // 下载方法
    private fun downloadPatchZip() {
        // The steps up to enqueueing run on the calling thread, which is either the API callback
        // or the main-thread retry; the rest happens in OkHttp callbacks. Any queued download
        // retry is dropped first, so only one attempt runs.
        AppLog.info(TAG, "start downloadPatchZip")
        if (downloading) {
            AppLog.info(TAG, "is downloading , return")
            return
        }
        handler.removeMessages(MSG_RETRY_REQUEST_DOWNLOAD)
        downloading = true
        cancelled = false
        // 最前面要校验 补丁信息 如果不通过 需要拒绝
        if (!checkPatchInfo()) {
            // 显示错误
            AppLog.error(TAG, "downloadPatchZip: appSoInfo error $appSoPatchInfo")
            ReportMgr.reportDownload(-1, "app so info not valid",
                (System.currentTimeMillis() - startTime).toString(), this.appSoPatchInfo?.md5.toString())
            return
        }
        startTime = System.currentTimeMillis()
        var outputPath = getDownloadPath()
        if (outputPath == null || outputPath.isEmpty()) {
            AppLog.error(TAG,"getAppSoDownloadPath is null")
            ReportMgr.reportDownload(-1, "outputPath error",
                (System.currentTimeMillis() - startTime).toString(), this.appSoPatchInfo?.md5.toString())
            reportResult(-1003, "storage available but download path return null", null)
            return
        }
        val outFile = File(outputPath)
        // 文件如果 存在, 且文件大小与远程配置文件大小一致 同时文件md5一致,不需要重复下载
        if (outFile.exists() && outFile.length() == (this.appSoPatchInfo?.fileSize ?: 0L) && HotfixAppSoUtilHolder.isFileMd5Match(outFile, this.appSoPatchInfo?.md5)) {
            AppLog.info(TAG, "assets file already downloaded")
            ReportMgr.reportDownload(0, "file already exist",
                (System.currentTimeMillis() - startTime).toString(), this.appSoPatchInfo?.md5.toString())
            this.appSoPatchInfo!!.localZipPath = outputPath
            unzipAppSoFile(this.appSoPatchInfo!!.localZipPath)
            // 文件不用重复下载直接 return
            return
        }
        // 准备开始  下载
        if (this.appSoPatchInfo?.fileUrl.isNullOrEmpty()) {
            AppLog.error(TAG, "downloadPatchZip file url is empty")
            reportResult(-1002, "asset url is empty", null)
            return
        } else {
            // 文件不存在或文件匹配不上,需要重新下载
            AppLog.info(TAG, "start downloadPatchZip url not empty , outFile is $outFile")

            // 创建缺失的父目录
            var parentFile = outFile.parentFile
            parentFile?.mkdirs()

            var total = 0
            var startIndex = 0L
            // Opening in rwd mode creates the file if it is missing and writes content
            // synchronously to storage. So the length is 0 for a new download and the kept byte
            // count for a resume, and total starts there so progress covers the whole file.
            val raf = RandomAccessFile(outFile, "rwd")
            if (outFile.exists()) {
                startIndex = raf.length()
                total += startIndex.toInt()
            }
            AppLog.info(TAG, "start downloadPatchZip startIndex : $startIndex")
            // Requests only the missing part. With 3000 bytes kept and fileSize 10000 the header
            // is bytes=3000-10000; a fresh file sends bytes=0-10000.
            val request = Request.Builder().header("RANGE", "bytes=$startIndex-${appSoPatchInfo!!.fileSize}")
                .url(appSoPatchInfo!!.fileUrl)
                .build()
            val client = OkHttpClient()
            client.newCall(request).enqueue(object : Callback {
                // On a network-level failure, listeners get -1003 on each attempt, the partial
                // file is kept for resuming, and a retry is scheduled. reportResult has already
                // cleared downloading, so the retry's guard passes.
                override fun onFailure(call: Call, e: IOException) {
                    ReportMgr.reportDownload(-2, "net or api err",
                        (System.currentTimeMillis() - startTime).toString(), this@HotfixLibAppDownloader.appSoPatchInfo?.md5.toString())
                    reportResult(-1003, "download failed: ${e.message}", null)
                    AppLog.info(TAG,"OkHttpClient request onFailure")
                    try {
                        raf.close()
                    } catch (ex: Throwable) {
                        AppLog.exception(TAG, "io close stream err", ex)
                    }
                    retryDownloadAppSo()
                }

                override fun onResponse(call: Call, response: Response) {
                    val errMsg = "io exception"
                    AppLog.info(TAG, "onResponse : ${response.code()}")
                    var inputStream: InputStream? = null
                    var bytes = ByteArray(1024)
                    val fileSize = appSoPatchInfo!!.fileSize
                    try {
                        // Any non-2xx status is thrown into the catch below, which reports -1003
                        // and schedules a retry.
                        if (!response.isSuccessful) {
                            // 416: the kept part doesn't fit this patch, so the retry starts from 0.
                            if (response.code() == 416) raf.setLength(0)
                            throw IOException("http ${response.code()}")
                        }
                        // A 2xx other than 206 means the server sent the whole file despite the
                        // Range header, so writing restarts at 0. With 3000 bytes kept and a
                        // 10000-byte 200 body, appending would leave 13000 bytes and a wrong md5.
                        if (response.code() != 206) {
                            raf.setLength(0)
                            startIndex = 0L
                            total = 0
                        }
                        inputStream = response.body()?.byteStream()
                        var len = inputStream!!.read(bytes)
                        // Writing starts at startIndex, which is the end of the kept bytes, or 0
                        // after a reset.
                        raf.seek(startIndex)
                        while (len != -1) {
                            // Cancelling stops at the next chunk and leaves the partial file on
                            // disk, so a later check resumes from its length. Listeners get no
                            // result, and the finally block still closes both streams.
                            if (cancelled) {
                                this@HotfixLibAppDownloader.downloading = false
                                ReportMgr.reportDownload(-3,"force quit",
                                    (System.currentTimeMillis() - startTime).toString(), this@HotfixLibAppDownloader.appSoPatchInfo?.md5.toString())
                                return
                            }
                            raf.write(bytes, 0, len)
                            total += len
                            reportProgress(total, fileSize)
                            len = inputStream.read(bytes)
                        }
                        // The md5 is computed over the whole file, resumed bytes included.
                        if (HotfixAppSoUtilHolder.isFileMd5Match(outFile, appSoPatchInfo?.md5)) {
                            AppLog.info(TAG, "download assets file finished, unziping...")
                            ReportMgr.reportDownload(0, "",
                                (System.currentTimeMillis() - startTime).toString(), this@HotfixLibAppDownloader.appSoPatchInfo?.md5.toString())
                            // 比较md5是下载文件的md5而非加压文件的md5，代码运行至此需要解压缩
                            appSoPatchInfo!!.localZipPath = outputPath
                            unzipAppSoFile(appSoPatchInfo!!.localZipPath)
                        } else {
                            AppLog.info(TAG, "download assets file finished, but md5 not match")
                            ReportMgr.reportDownload(-3, "md5 not match",
                                (System.currentTimeMillis() - startTime).toString(), this@HotfixLibAppDownloader.appSoPatchInfo?.md5.toString())
                            reportResult(-1005, "md5 invalid", null)
                            // Deleting the file makes a later attempt start from byte 0 instead of
                            // resuming it; this path schedules no retry.
                            outFile.delete()
                        }
                    } catch (e : Throwable) {
                        // Reports the HTTP code together with the message, then schedules the next
                        // attempt.
                        AppLog.exception(TAG,"download err", e)
                        ReportMgr.reportDownload(-4, response.code().toString() + e.message,
                            (System.currentTimeMillis() - startTime).toString(), this@HotfixLibAppDownloader.appSoPatchInfo?.md5.toString())
                        reportResult(-1003, "download with exception: ${e.message}", null)
                        retryDownloadAppSo()
                    } finally {
                        try {
                            // Runs after every outcome, including the cancel return. A close
                            // failure reaches listeners as -1004.
                            downloading = false
                            inputStream?.close()
                            raf.close()
                        } catch (e: Throwable) {
                            AppLog.exception(TAG, "io close stream err", e)
                            reportResult(-1004, e.message ?: errMsg, null)
                        }
                    }
                }
            })
        }
    }

    /**
     * 获取下载存储路径
     */
    private fun getDownloadPath(): String? {
        // Builds <base>/zip/<Const.REVISION>_<last URL segment>; a fileUrl ending in /p/patch.zip
        // gives the name <Const.REVISION>_patch.zip. The base is the app's external hotfix_app_so
        // directory when free space exceeds fileSize, otherwise Flutter's data directory.
        if (appSoPatchInfo?.fileUrl?.isEmpty() == true) {
            return null
        }
        // Takes the text after the last slash, so a URL ending in a slash yields an empty name and
        // null.
        val zipFileName = appSoPatchInfo?.fileUrl?.substring(appSoPatchInfo?.fileUrl!!.lastIndexOf("/") + 1)
        if (zipFileName == null || zipFileName.isEmpty()) {
            AppLog.error(TAG, "zipFileName is null")
            return null
        }

        val downloadPath =
            if (hasEnoughStorage(1)) context.getExternalFilesDir("hotfix_app_so")?.absolutePath
            else null
        val path = downloadPath ?: io.flutter.util.PathUtils.getDataDirectory(context)
        AppLog.info(TAG, "getZipDownloadPath $path")
        return path + File.separator + "zip" + File.separator + "${Const.REVISION}_$zipFileName"
    }

    /**
     * When the extracted patch is complete, rebuilds its info from stored state: the unzipped
     * path, the includeFlutterAssets flag and the archive md5, with no fileUrl. Returns null
     * otherwise.
     */
    private fun buildLocalPatchInfo(): AppSoPatchInfo? {
        if (HotfixAppSoUtilHolder.isPatchComplete()) {
            val appSoPatchInfo = AppSoPatchInfo()
            appSoPatchInfo.localUnzipPath = HotfixAppSoUtilHolder.getUnzippedPath()
            val ext = Ext()
            ext.includeFlutterAssets = MmkvUtil.getInt("hotfixAppSoIncludeFlutterAssets")
            appSoPatchInfo.extObj = ext
            appSoPatchInfo.md5 = MmkvUtil.getString("hotfixAppSoZipMD5")
            return appSoPatchInfo
        }
        return null
    }

    /**
     * 检查设备存储空间是否足够存放下载文件的[factor]倍
     *
     * @return [Boolean] true:可以下载 false:不足
     */
    private fun hasEnoughStorage(factor: Int): Boolean {
        // Free external bytes must exceed fileSize times factor: fileSize 50000000 with factor 1
        // needs more than 50000000 bytes. Without patch info fileSize is 0, so any free space
        // passes.
        val fileSize = appSoPatchInfo?.fileSize ?: 0L
        val dir = this.context.getExternalFilesDir(null)
        return CyrirenUtil.getExternalAvailableBytes(dir?.absolutePath) > fileSize * factor
    }

    /**
     * Ends the current phase. It clears downloading, posts onSuccess or onFailed to listeners on
     * the main thread, and sends the code to ReportMgr. A success while cancelled is replaced by
     * one -1007 failure through a recursive call, after which the original is not reported. Every
     * caller passing 0 also passes non-null info, which onSuccess relies on.
     */
    private fun reportResult(errCode: Int, errMsg: String?, appSoPatchInfo: AppSoPatchInfo?) {
        downloading = false
        if (cancelled && errCode == 0) {
            reportResult(-1007, "download success but user cancer", null)
            return
        }
        handler.post {
            listeners.forEach {
                if (errCode == 0) {
                    it.onSuccess(appSoPatchInfo!!, errMsg ?: "")
                } else {
                    it.onFailed(errCode, errMsg ?: "")
                }
            }
        }
        ReportMgr.reportProcess(errCode, errMsg ?: "" , appSoPatchInfo?.md5.toString())
    }

    /**
     * currentBytes includes resumed bytes, so it runs from the kept length up to about totalBytes;
     * one post is made per chunk read.
     */
    private fun reportProgress(currentBytes: Int, totalBytes: Long) {
        handler.post {
            listeners.forEach { it.onProgress(currentBytes, totalBytes) }
        }
    }

    /**
     * 请求更新配置补丁信息
     */
    private fun requestAppSoConfig() {
        // Fetches patch info from the server; any queued API retry is dropped first.
        downloading = true
        handler.removeMessages(MSG_RETRY_ASSET_REQUEST_API)
        AppLog.info(TAG, "app version: " + UserManager.getInstance().getVersionName())
        CoreNet.getInstance().request("config/client_version_update_appso",
            null, object : INetCallback<AppSoPatchInfo> {
                override fun onResult(code: Int, msg: String, data: AppSoPatchInfo?) {
                try {
                        // Cleared before anything else, because downloadPatchZip returns at once
                        // while the flag is set.
                        downloading = false
                        if (code == 0 && data != null) {
                            AppLog.debug(TAG, "get app so patch info suc")
                            // Stored before the checks below, so downloadPatchZip and
                            // unzipAppSoFile read this info.
                            appSoPatchInfo = data
                            // An empty fileUrl means there is nothing to fetch: the method returns
                            // with no listener callback and only an optional report.
                            if (data.fileUrl.isEmpty()) {
                                AppLog.info(TAG, "file url empty")
                                if (PBConfigMgr.getInstance().getBoolean("report_hotfix_app_so_get_api_optional", false)) {
                                    ReportMgr.reportGetApi(0, "file empty",
                                        (System.currentTimeMillis() - startTime).toString(), data.md5.toString())
                                }
                                return
                            } else if (data.shouldRollbackFlag) {
                                // A rollback clears the patch state only when an extracted path
                                // exists, then reports success revoke_patch with the server data;
                                // otherwise it is only logged.
                                AppLog.info(TAG, "receive revoke patch")
                                if (HotfixAppSoUtilHolder.getUnzippedPath().isNotEmpty()) {
                                    AppLog.info(TAG, "execute revoke")
                                    ReportMgr.reportGetApi(0, "revoke patch",
                                        (System.currentTimeMillis() - startTime).toString(), data.md5.toString())
                                    HotfixAppSoUtilHolder.clearPatchState()
                                    reportResult(0, "revoke_patch", data)
                                } else {
                                    ReportMgr.reportGetApi(0, "revoke patch ignore",
                                        (System.currentTimeMillis() - startTime).toString(), data.md5.toString())
                                    AppLog.info(TAG, "no local patch need to revoke")
                                }
                                return
                            }

                            // ext is a JSON string parsed into Ext, and the two MMKV flags are
                            // written only when parsing succeeds. A parse failure is reported and
                            // the flow continues without the parsed Ext.
                            if (!data.ext.isNullOrEmpty()) {
                                try {
                                    val type: Type = object : TypeToken<Ext>() {}.type
                                    val ext: Ext = Gson().fromJson(data.ext, type)
                                    appSoPatchInfo!!.extObj = ext
                                    // 远程配置 是否允许 在进入libapp启动时 中断后台下载补丁
                                    MmkvUtil.putBoolean("stopDownloadAppSoWhenGameStart", appSoPatchInfo!!.extObj?.stopDownloadAppSoWhenGameStart == 1)
                                    MmkvUtil.putInt("hotfixAppSoIncludeFlutterAssets", appSoPatchInfo!!.extObj?.includeFlutterAssets ?: 0)
                                } catch (e: Throwable) {
                                    AppLog.error(TAG, "parse data error $e")
                                    e.printStackTrace()
                                    ReportMgr.reportGetApi(-1, e.message.toString(),
                                        (System.currentTimeMillis() - startTime).toString(), data.md5.toString()
                                    )
                                }
                            }

                            // 判断本地是否已有相同md5的补丁,相同则忽略
                            if (HotfixAppSoUtilHolder.isPatchComplete() &&
                                !HotfixAppSoUtilHolder.isZipMd5Changed(appSoPatchInfo!!.md5))
                            {
                                // A complete local patch with the same md5 is kept as it is, with
                                // no download and no listener callback.
                                if (PBConfigMgr.getInstance().getBoolean("report_hotfix_app_so_get_api_optional", false)) {
                                    ReportMgr.reportGetApi(0, "patch already exist local",
                                        (System.currentTimeMillis() - startTime).toString(), data.md5.toString())
                                }
                                AppLog.debug(TAG, "patch not change, ignore")
                                return
                            }

                            ReportMgr.reportGetApi(0, "new patch start download",
                                (System.currentTimeMillis() - startTime).toString(), data.md5.toString())
                            // 执行下载且解压
                            downloadPatchZip()
                        } else {
                            // A non-zero code or missing data gives listeners -1001, and the
                            // request is retried with back-off.
                            AppLog.error(TAG, "get app so patch info with err: $code $msg")
                            ReportMgr.reportGetApi(-3, msg,
                                (System.currentTimeMillis() - startTime).toString(), data?.md5.toString())
                            reportResult(-1001, "get asset failed($code)", null)
                            retryAssetApiRequest()
                        }
                    } catch (throwable: Throwable) {
                        // Exceptions in this callback are only reported; listeners are not
                        // notified.
                        throwable.printStackTrace()
                        ReportMgr.reportGetApi(-4, throwable.message.toString(),
                            (System.currentTimeMillis() - startTime).toString(), data?.md5.toString())
                    }
                }
            }, subpackageApiFormat = true)
    }

    /**
     * 请求配置更新补丁信息
     * 下载更新包
     * 比较md5 & 文件大小
     * 解压
     */
    fun checkBackDataAndDownload(context : Context, listener: PatchListener2?, force : Boolean) {
        // Ignored while a previous run is still active, so the listener passed here is not
        // registered.
        if (downloading) {
            AppLog.info(TAG, "checkBackDataAndDownload: resource is loading now, wait for callback")
            return
        }
        // Each run resets both retry counters, the cancel flag and the timing, and clears the
        // listener list so only this call's listener hears results.
        downloading = true
        downloadRetryCount = 0
        assetApiRetryCount = 0
        checkStartTime = System.currentTimeMillis()
        startTime = checkStartTime
        cancelled = false
        this.context = context
        try {
            this.listeners.clear()
            listener?.let {
                if (!listeners.contains(it)) {
                    listeners.add(it)
                }
            }
            AppLog.debug(TAG, "no available assets, check new one")
            // 提前执行检查
            HotfixAppSoUtilHolder.checkAndClean(context)

            // An already extracted patch is reported right away as use_local_patch, and the server
            // is still asked, so the listener can get a second success (new_patch or revoke_patch)
            // in the same run.
            val appSoPatchInfo = buildLocalPatchInfo()
            appSoPatchInfo?.let {
                AppLog.debug(TAG, "checkBackDataAndDownload: resource already unzipped")
                reportResult(0, "use_local_patch", it)
            }
            requestAppSoConfig()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Drops both pending retries in any state. cancelled is raised only while downloading, and it
     * takes effect at the next download chunk or at the next success passed to reportResult.
     */
    fun cancelDownload() {
        handler.removeMessages(MSG_RETRY_ASSET_REQUEST_API)
        handler.removeMessages(MSG_RETRY_REQUEST_DOWNLOAD)
        if (!downloading) {
            AppLog.info(TAG, "quit hotfix app return , not in loading")
            return
        }
        AppLog.debug(TAG,"quit hotfix app so ByAutoConfig")
        cancelled = true
    }

    companion object {
        /**
         * Handler what values that tell the two retry messages apart.
         */
        const val MSG_RETRY_ASSET_REQUEST_API = 0x00000066
        const val MSG_RETRY_REQUEST_DOWNLOAD = 0x00000065

        const val TAG = "HotfixLibAppDownloader"

        /**
         * Java callers reach the same holder instance through the static method.
         */
        @JvmStatic
        fun getInstance() = InstanceHolder.instance
    }
}
