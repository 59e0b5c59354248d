/*
 * Prepares a downloadable asset package for the Flutter engine by reusing one already unzipped for
 * the current app version, or by fetching package info from the server, downloading the zip with
 * resumable range requests, checking its MD5 and unzipping it. Control runs from assembleAssets to
 * fetchAssetsInfo, then downloadAssetsFile, then unzipAssetsFile, and each step starts the next
 * one. Most outcomes go through notifyResult, which posts them to the registered listeners on the
 * main thread. Runtime state (assetsInfo, the downloading and cancelled flags, retry counters)
 * lives on the single shared instance, while MMKVUtil keys persist the unzip path, package MD5,
 * ext switches and report flags across launches. Failed info requests and failed downloads are
 * retried through delayed handler messages with a backoff of 4^n seconds.
 */
package com.alletia.flutter.engine

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import app.cyriren.util.FileUtil
import app.cyriren.util.MMKVUtil
import app.cyriren.util.CyrirenUtil
import app.cyriren.util.UserManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.common.log.Logger2
import com.alletia.cyriren.utils.net.Const
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.net.INetCallback
import com.alletia.cyriren.utils.report.TDMReportUtil
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlin.math.pow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The constructor is private, so every caller goes through instance and shares the same listeners,
 * flags and assetsInfo.
 */
class AssetsLoader private constructor() {

    /**
     * Set true when an info request or download starts, and cleared by notifyResult for any code
     * except -1007, or when the fetched package turns out to be current. assembleAssets checks it
     * so a second call does not start a parallel fetch.
     */
    private var downloading = false
    /**
     * Set once per assembleAssets call and used for the durations in the loaded, stop and
     * user-exit reports.
     */
    private var startTime = 0L
    /**
     * Restarted at the start of each download and each unzip, so the download and unzip reports
     * measure only the current phase.
     */
    private var downloadStartTime = 0L
    /**
     * Counts scheduled download retries and sets the backoff exponent. assembleAssets resets it,
     * so each new call gets the full retry budget again.
     */
    private var retryCount: Int = 0
    /**
     * Same role as retryCount, but for retries of the info request.
     */
    private var requestRetryCount: Int = 0
    /**
     * When true, reportLoadedEvent does nothing and assembleAssets applies the per-version request
     * limit.
     */
    private var preDownload: Boolean = false
    /**
     * Set by stopDownloadOnGameStart and cancelByUser. The download loop and notifyResult read it,
     * and downloadAssetsFile resets it at the start of each attempt.
     */
    private var cancelled = false

    /**
     * 当前的 AssetsInfo 信息
     */
    private var assetsInfo: AssetsInfo? = null

    /**
     * 监听器列表
     */
    private val listeners: MutableList<AssetsLoadCallback> = mutableListOf()

    /**
     * Assigned in assembleAssets, and the path and space helpers read it, so those helpers must
     * not run before the first assembleAssets call.
     */
    private lateinit var context: Context

    /**
     * Message ids that tell the two delayed retries apart, so each kind can be removed on its own.
     */
    private var downloadRetryWhat = 0x65
    private var requestRetryWhat = 0x66

    /**
     * Bound to the main looper, so delayed retries and every posted listener callback run on the
     * main thread.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == requestRetryWhat) {
                fetchAssetsInfo()
            } else if (msg.what == downloadRetryWhat) {
                downloadAssetsFile()
            }
        }
    }

    /**
     * The holder's field is initialised on first access to instance, and JVM class initialisation
     * creates it only once.
     */
    private object SingletonHolder {
        val instance = AssetsLoader()
    }

    companion object {
        // AssetLoader 单例
        val instance: AssetsLoader
            get() = SingletonHolder.instance
    }

    /**
     * 游戏加载资源包
     * @param context Context 对象
     * @param listener [AssetsLoadCallback] 资源加载监听器
     */
    fun assembleAssets(context: Context, listener: AssetsLoadCallback?, preDownload: Boolean) {
        // Each call resets both retry counters and the cancel flag before anything else runs.
        retryCount = 0
        requestRetryCount = 0
        this@AssetsLoader.preDownload = preDownload
        startTime = System.currentTimeMillis()
        downloadStartTime = startTime
        cancelled = false
        this@AssetsLoader.context = context
        // A listener is added only once. notifyResult clears the list after delivering a result,
        // so callers must pass their listener again on each call.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener)
        }
        // When a package for this app version is already unzipped, only the passed listener is
        // told, synchronously on the caller's thread. Execution still falls through to
        // fetchAssetsInfo below to check for a newer package, and the listener stays registered,
        // so a later result from that fetch also reaches it.
        getAvailableAssetsInfo()?.let {
            Logger2.debug(
                "AssetsLoader",
                "assembleAssets: resource already unzipped"
            )
            listener?.onSuccess(it)
            // 使用了本地资产
            reportLoadedEvent(0, "pre-download success")
        } ?: run {
            Logger2.debug("AssetsLoader", "no available assets, check new one")
            // Resets the pre-download counter and the once-per-version report flag when the app
            // version has changed.
            recordCurrentVersion()
            if (preDownload) {
                // The check below uses the value read before the increment. With a limit of 10,
                // reads of 0 to 10 go on and a read of 11 stops, so the 12th pre-download call and
                // every later one are blocked.
                val count = MMKVUtil.getInt("preDownloadRequestCountCurrentVersionEvent")
                MMKVUtil.putInt("preDownloadRequestCountCurrentVersionEvent", count + 1)

                // The default of 10 applies only while the key is absent. downloadAssetsFile
                // stores the ext value, or 0, after which calls stop as soon as the stored count
                // exceeds 0.
                val preDownloadMaxCount = MMKVUtil.getInt("preDownloadMaxCount", 10)
                if (count > preDownloadMaxCount) {
                    Logger2.debug("AssetsLoader", "assembleAssets: predownload request count is over limit $preDownloadMaxCount")
                    //一个分包版本超过pre download最大次数上报
                    TDMReportUtil.reportEvent3("ei", mapOf(
                        "name" to "assets_predownload_request_overlimit",
                        "desc" to preDownloadMaxCount.toString()
                    ))
                    // Returns without fetching. The listener added above stays in the list and
                    // gets no callback on this path.
                    return
                }
            }
        }
        // The new listener waits for the running fetch or download to finish and receives that
        // result from notifyResult.
        if (downloading) {
            Logger2.info("AssetsLoader", "assembleAssets: resource is loading now, wait for callback")
            return
        }
        fetchAssetsInfo()
    }

    /**
     * 通知监听者资源加载进度
     */
    private fun notifyProgress(current: Int, total: Int) {
        // Progress is posted, so listeners get it asynchronously on the main thread, in list
        // order.
        handler.post {
            listeners.iterator().forEach { listener -> listener.onProgress(current, total) }
        }
    }

    /**
     * 通知监听者资源加载结果
     */
    private fun notifyResult(retCode: Int, desc: String?, assetsInfo: AssetsInfo?) {
        // -1007 leaves downloading true because cancelByUser reports it while the download thread
        // may still be writing, and this keeps assembleAssets from starting a new fetch over it.
        if (retCode != -1007) {
            downloading = false
        }
        // A success that finishes after a cancel is turned into a -1007 failure. downloading is
        // cleared by hand because the -1007 call does not clear it.
        if (cancelled && retCode == 0) {
            //此时最后check一下，如果取消了就报错
            downloading = false
            notifyResult(-1007, "download success but user cancer", null)
            return
        }
        // The list is read and cleared inside the posted runnable. Any listener added before that
        // runnable runs also gets this result, and each registered listener gets at most one
        // result per batch.
        handler.post {
            listeners.iterator().forEach { listener ->
                when (retCode) {
                    // Callers pass a non-null assetsInfo only with code 0.
                    0 -> listener.onSuccess(assetsInfo!!)
                    else -> listener.onFailed(retCode, desc ?: "")
                }
            }
            //manually clear all callback to avoid leaking
            listeners.clear()
        }
        // Runs for every result, and reportLoadedEvent decides whether anything is sent.
        reportLoadedEvent(retCode, "user see downloading page,$desc")
    }

    /**
     * 数据上报，记录本地资产加载事件
     */
    private fun reportLoadedEvent(code: Int, desc: String) {
        // The loaded event is sent at most once per app version, because recordCurrentVersion
        // resets the flag checked below only when the version changes.
        if (preDownload) return

        if (MMKVUtil.getBoolean("hasUploadCurrentVersionAssetsLoadSuccessEvent")) {
            return
        }
        //本地上报资源成功加载，如果没报过就报
        MMKVUtil.putBoolean("hasUploadCurrentVersionAssetsLoadSuccessEvent", true)
        //清空predownload中的request次数
        MMKVUtil.putInt("preDownloadRequestCountCurrentVersionEvent", 0)

        // For -1006 (unzip) and -1003 (download) failures, desc is extended with free internal and
        // external bytes and the external storage state.
        val codeMap = mapOf(
            "name" to "assets_loaded",
            "duration" to (System.currentTimeMillis() - startTime).toString(),
            "code" to code.toString(),
            "desc" to (if (code == -1006 || code == -1003) {
                "$desc | internalSize ${CyrirenUtil.getAvailableDataBytes()} externalSize ${
                    CyrirenUtil.getAvailableSdcardBytes(
                        context.getExternalFilesDir(
                            null
                        )?.absolutePath
                    )
                } mounted ${Environment.getExternalStorageState()}"
            } else {
                desc
            }),
            "sdk_version" to UserManager.getInstance().appVersion
        )
        TDMReportUtil.reportEvent3("ei", codeMap)
    }

    /**
     * 数据上报，记录下载事件
     */
    private fun reportDownloadEvent(code: Int, desc: String) {
        // desc gets the download retry count appended with no separator, for example "net or api
        // errrecount:2".
        val codeMap = mapOf(
            "name" to "assets_downloaded",
            "duration" to (System.currentTimeMillis() - downloadStartTime).toString(),
            "code" to code.toString(),
            "desc" to (desc + "recount:" + retryCount)
        )
        TDMReportUtil.reportEvent3("ei", codeMap)
    }

    /**
     * 数据上报，记录资源解压事件
     */
    private fun reportUnzipEvent(code: Int, desc: String) {
        // Its duration counts from the downloadStartTime that unzipAssetsFile resets, so it covers
        // only the unzip.
        val codeMap = mapOf(
            "name" to "assets_unzip",
            "duration" to (System.currentTimeMillis() - downloadStartTime).toString(),
            "code" to code.toString(),
            "desc" to desc
        )
        TDMReportUtil.reportEvent3("ei", codeMap)
    }

    // 请求 AssetsInfo 配置
    private fun fetchAssetsInfo() {
        // downloading is set before the network call, and any pending request retry is dropped so
        // only one request is in flight.
        downloading = true
        handler.removeMessages(requestRetryWhat)
        val coreNet = CoreNet.getInstance()
        coreNet.request(
            "config/get_client_framework",
            null,
            object : INetCallback<AssetsInfo> {
                override fun onResult(ret: Int, msg: String, data: AssetsInfo?) {
                    val map = HashMap<String, String>()
                    map["name"] = "get_assets_info"
                    map["duration"] = (System.currentTimeMillis() - downloadStartTime).toString()
                    // The reported code is 0 only when ret is 0 and fileUrl is non-empty, and
                    // third_code keeps the raw ret. A ret of 0 with an empty URL reports -1001 but
                    // still goes on below, and isAssetsInfoValid later rejects it with -1001.
                    map["code"] = when (ret) {
                        0 -> if (!data?.fileUrl.isNullOrEmpty()) 0 else -1001
                        else -> -1001
                    }.toString()
                    map["desc"] = msg + " retrycount:$requestRetryCount"
                    map["extra"] = data?.fileUrl.toString()
                    map["third_code"] = ret.toString()
                    TDMReportUtil.reportEvent3("ei", map)

                    // Each successful response replaces assetsInfo, so the download and unzip
                    // steps always see the latest server info.
                    if (ret == 0 && data != null) {
                        assetsInfo = data
                        Logger2.info("AssetsLoader", "get assets info suc: $assetsInfo")

                        // When ext is empty, no download is started and listeners are told it failed.
                        if (!TextUtils.isEmpty(data.ext)) {
                            try {
                                // ext arrives as a JSON string and is parsed into Ext. A parse
                                // failure reports -1001 and schedules no retry.
                                val type = object : TypeToken<Ext>() {}.type
                                val ext: Ext = Gson().fromJson(data.ext, type)
                                assetsInfo!!.extObj = ext

                                // Runs before the MD5 comparison below, and resets the
                                // pre-download counter when the package MD5 changed within the
                                // same app version.
                                updateConfig()
                                // A download starts when the server MD5 differs from the one saved
                                // after the last unzip, or when no valid unzipped package exists.
                                // Otherwise only the flag is cleared and no listener is notified
                                // here.
                                if (isSubPackageChanged() || !hasUnzippedPackage()) {
                                    downloadAssetsFile()
                                } else {
                                    downloading = false
                                }
                            } catch (throwable: Throwable) {
                                notifyResult(-1001, "parse ext error($throwable)", null)
                                Logger2.error("AssetsLoader", "parse ext exception: $throwable")
                            }
                        } else {
                            notifyResult(-1001, "asset ext is empty", null)
                        }
                    } else {
                        Logger2.error("AssetsLoader", "get assets info with err: $ret $msg")
                        // notifyResult clears the listeners, so the result of the retry reaches
                        // only listeners registered after this failure.
                        notifyResult(-1001, "get asset failed($ret)", null)
                        scheduleRequestRetry()
                    }
                }
            },
            true,
            null,
            true,
        )
    }

    /**
     * Compares the server MD5 with subPackageMD5, which unzipAssetsFile saves after a successful
     * unzip, and returns true when they differ.
     */
    private fun isSubPackageChanged(): Boolean {
        val subPackageMd5 = assetsInfo?.md5
        val localSubPackageMd5 = MMKVUtil.getString("subPackageMD5")
        Logger2.debug(
            "AssetsLoader",
            "subPackageMd5: $subPackageMd5 localSubPackageMd5 $localSubPackageMd5"
        )
        return localSubPackageMd5 != subPackageMd5
    }

    /**
     * 获取资源包的下载路径
     */
    private fun buildZipDownloadPath(): String? {
        // The file name is everything after the last slash, so "cdn/pkg/a.zip" gives "a.zip", and
        // any query string stays in the name.
        val url = assetsInfo!!.fileUrl!!
        val fileName = url.substring(url.lastIndexOf("/") + 1)
        var zipDir: String? = null
        // The external files dir is used only when its free space exceeds one times fileSize.
        // Otherwise, or when that dir is null, the app data directory is used.
        if (hasEnoughExternalSpace(1)) {
            zipDir = context.getExternalFilesDir("assets")?.absolutePath
        }

        if (zipDir == null) {
            zipDir = io.flutter.util.PathUtils.getDataDirectory(context)
        }

        Logger2.info("AssetsLoader", "getZipDownloadPath $zipDir")
        // The revision prefix means the same file name under different Const.REVISION values maps
        // to different local files.
        return "$zipDir${File.separator}zip${File.separator}${Const.REVISION}_${fileName}"
    }

    /**
     * 下载游戏资源包
     */
    private fun downloadAssetsFile() {
        Logger2.info(
            "AssetsLoader",
            "start downloadAssetsFile"
        )
        // Entry point for first downloads and handler retries alike. It drops any pending download
        // retry and clears cancelled, so an earlier cancel does not stop this attempt.
        handler.removeMessages(downloadRetryWhat)
        downloading = true
        cancelled = false

        // isAssetsInfoValid has already notified listeners with -1001 when it returns false.
        if (!isAssetsInfoValid()) {
            Logger2.error("AssetsLoader", "downloadAssetsFile: assetsInfo error $assetsInfo")
            return
        }
        downloadStartTime = System.currentTimeMillis()

        val zipDownloadPath = buildZipDownloadPath() ?: run {
            notifyResult(
                -1003,
                "storage available but download path return null",
                null
            )
            return
        }

        val mZip = File(zipDownloadPath)
        // The ext switches are saved here for later launches, where getAvailableAssetsInfo,
        // hasUnzippedPackage and the retry and limit checks read them. A missing value is stored
        // as 0 or false.
        assetsInfo?.let {
            val ext = it.extObj
            MMKVUtil.putInt("dartVmLeakSwitch", ext?.dartVmLeakSwitch ?: 0)
            MMKVUtil.putBoolean("preDownloadSubPackage", ext?.preDownloadSubPackage == 1)
            MMKVUtil.putBoolean("stopDownloadWhenGameStart", ext?.stopDownloadWhenGameStart == 1)
            MMKVUtil.putBoolean("stopDownloadWhenUserClose", ext?.stopDownloadWhenUserClose == 1)
            MMKVUtil.putInt("preDownloadMaxCount", ext?.preDownloadMaxCount ?: 0)
            MMKVUtil.putInt("retryDownloadMaxCount", ext?.retryDownloadMaxCount ?: 0)
            MMKVUtil.putInt("separateSo", ext?.separateSo ?: 0)
            MMKVUtil.putInt("separateAssets", ext?.separateAssets ?: 0)
        }

        // A zip that already exists with the expected size and MD5 is unzipped straight away, with
        // no network request.
        if (mZip.exists() && mZip.length() == assetsInfo!!.fileSize.toLong() && isMd5Matching(mZip)) {
            Logger2.info(
                "AssetsLoader",
                "assets file already downloaded"
            )
            assetsInfo!!.localZipPath = zipDownloadPath
            // 解压
            unzipAssetsFile()
            return
        }

        val downloadUrl = assetsInfo!!.fileUrl
        if (downloadUrl.isNullOrEmpty()) {
            Logger2.error(
                "AssetsLoader",
                "downloadAssetsFile file url is empty"
            )
            notifyResult(
                -1002,
                "asset url is empty",
                null
            )
            return
        }

        Logger2.info(
            "AssetsLoader",
            "start downloadAssetsFile url not empty"
        )
        // Creates the zip folder first, because RandomAccessFile below cannot create missing
        // parent directories.
        mZip.parentFile?.let { zipParentFile ->
            if (!zipParentFile.exists()) {
                zipParentFile.mkdirs()
            }
        }

        var sum = 0
        var startIndex: Long = 0

        // Opening the file with "rwd" creates it when absent and writes content straight to
        // storage. The exists() check below therefore always holds, and startIndex is the kept
        // length, which is 0 for a new file.
        val randomAccessFile = RandomAccessFile(mZip, "rwd")

        if (mZip.exists()) {
            // A resume example: a kept partial of 300000 bytes gives startIndex 300000 and sum
            // 300000, and the request asks for "bytes=300000-fileSize".
            startIndex = randomAccessFile.length()
            sum += startIndex.toInt()
        }
        Logger2.info(
            "AssetsLoader",
            "start downloadAssetsFile startIndex : $startIndex"
        )
        val request = Request.Builder()
            .header(
                "RANGE",
                "bytes=$startIndex-${assetsInfo!!.fileSize}"
            )
            .url(downloadUrl)
            .build()

        // Each attempt builds its own client. enqueue runs the callbacks below on OkHttp's worker
        // threads, not on the main thread.
        val client = OkHttpClient()
        client.newCall(request).enqueue(object : Callback {
            // The partial file is kept, so the scheduled retry resumes from its current length.
            override fun onFailure(call: Call, e: IOException) {
                reportDownloadEvent(-1, "net or api err")
                notifyResult(
                    -1003,
                    "download failed: ${e.message}",
                    null
                )
                Logger2.info(
                    "AssetsLoader",
                    "OkHttpClient request onFailure"
                )
                try { randomAccessFile.close() } catch (ignored: IOException) { }
                scheduleDownloadRetry()
            }

            override fun onResponse(call: Call, response: Response) {
                Logger2.info(
                    "AssetsLoader",
                    "onResponse : ${response.code()}"
                )
                val buffer = ByteArray(1024)
                var len: Int

                val fileSize = assetsInfo!!.fileSize
                var iStream: InputStream? = null
                try {
                    // Any non-2xx status becomes an IOException, and the catch below reports -1003
                    // and schedules a retry.
                    if (!response.isSuccessful) {
                        // 416: the kept part doesn't fit this package, so the retry starts from 0.
                        if (response.code() == 416) randomAccessFile.setLength(0)
                        throw IOException("unexpected response ${response.code()}")
                    }
                    // A 200 reply to a range request carries the whole file, so the kept bytes are
                    // dropped and writing restarts at offset 0.
                    if (response.code() != 206 && startIndex > 0) {
                        startIndex = 0
                        sum = 0
                        randomAccessFile.setLength(0)
                    }
                    iStream = response.body()?.byteStream()

                    // A null body throws here and is handled by the catch as a -1003 failure with
                    // a retry.
                    len = iStream!!.read(buffer)

                    // Writing starts right after the kept bytes, or at 0 after a reset.
                    randomAccessFile.seek(startIndex)

                    while (len != -1) {
                        // A cancel stops the loop only when the ext switch
                        // stopDownloadWhenUserClose is on, and then returns with no notification
                        // while finally still closes the streams. Otherwise the download runs to
                        // the end, and notifyResult turns its success into -1007.
                        if (cancelled && MMKVUtil.getBoolean("stopDownloadWhenUserClose", false)) {
                            downloading = false
                            return
                        }

                        randomAccessFile.write(buffer, 0, len)

                        sum += len
                        // sum includes resumed bytes, so the progress reaches fileSize when the
                        // file is complete.
                        notifyProgress(sum, fileSize)
                        len = iStream.read(buffer)
                    }
                    reportDownloadEvent(0x0, "")
                    //MD5检验
                    if (isMd5Matching(mZip)) {
                        Logger2.info(
                            "AssetsLoader",
                            "download assets file finished, unziping..."
                        )
                        assetsInfo!!.localZipPath = zipDownloadPath
                        unzipAssetsFile()
                    } else {
                        Logger2.info(
                            "AssetsLoader",
                            "download assets file finished, but md5 not match"
                        )
                        notifyResult(
                            -1005,
                            "md5 invalid",
                            null
                        )
                        //删除错误的文件
                        mZip.delete()
                    }
                } catch (throwable: Throwable) {
                    Logger2.exception("AssetsLoader", "download err", throwable)
                    reportDownloadEvent(-2, "${response.code()}${throwable.message}")
                    notifyResult(
                        -1003,
                        "download with exception: " + throwable.message,
                        null
                    )
                    scheduleDownloadRetry()
                } finally {
                    // Runs on every path, including the cancel return. A close error sends a
                    // separate -1004 result.
                    try {
                        iStream?.close()
                        randomAccessFile.close()
                    } catch (throwable: Throwable) {
                        Logger2.exception(
                            "AssetsLoader",
                            "io close stream err",
                            throwable
                        )
                        notifyResult(
                            -1004,
                            throwable.message ?: "io exception",
                            null
                        )
                    }
                }
            }
        })
    }

    /**
     * 解压游戏资源包
     */
    private fun unzipAssetsFile() {
        var zipFile: ZipFile? = null
        try {
            // When the stored package is complete and its MD5 matches, success is reported with
            // the stored path and nothing is extracted.
            if (hasUnzippedPackage() && !isSubPackageChanged()) {
                Logger2.info(
                    "AssetsLoader",
                    "assets prepared.."
                )
                assetsInfo!!.localAssetsPath = getStoredAssetsPath()
                notifyResult(0, "successfully decompressed before", assetsInfo)
                return
            }
            downloadStartTime = System.currentTimeMillis()
            // Returns null only when internal space is short and the external dir is unavailable.
            val customAssetsPath = getUnzipOutputPath()
            Logger2.info("AssetsLoader", "final customAssetsPath: $customAssetsPath")
            if (customAssetsPath == null) {
                notifyResult(
                    -1009, "assets file download but unzip path return null", null
                )
                return
            }
            val toFile = File(customAssetsPath)
            // 删除原文件夹
            FileUtil.deleteRecursively(toFile)
            // 创建文件夹
            if (!toFile.exists()) {
                toFile.mkdirs()
            }
            Logger2.info(
                "AssetsLoader",
                "start unzip file " + assetsInfo!!.localZipPath + " to " + customAssetsPath + "..."
            )
            // Uses the localZipPath that both callers set just before calling this method.
            zipFile = ZipFile(assetsInfo!!.localZipPath)
            val zipLists = zipFile.entries()
            val buf = ByteArray(2048)
            var numRead = 0
            var el: ZipEntry
            // 检测是否异常
            var hasException = false
            var exceptionMessage = ""
            while (zipLists.hasMoreElements()) {
                el = zipLists.nextElement()
                if (el != null) {
                    val zipEl = File(customAssetsPath, el.name)
                    val canonicalPath = zipEl.canonicalPath
                    // Rejects zip entries such as "../x" whose resolved path leaves the output
                    // folder; the added separator also stops a sibling like "cyriren_assets2" from
                    // passing the prefix test.
                    if (!canonicalPath.startsWith(toFile.canonicalPath + File.separator)) {
                        throw SecurityException("Illegal this: " + el.name)
                    }
                }

                // Entries with empty names and "__MACOSX" metadata are skipped, after the path
                // check above has already run on them.
                if (el.name.isEmpty() || el.name.contains("__MACOSX")) {
                    continue
                }
                // 创建解压文件
                val unZipEl = File(customAssetsPath, el.name)
                if (el.isDirectory) {
                    // 若遇到文件夹则直接创建
                    unZipEl.mkdirs()
                    continue
                }
                unZipEl.parentFile?.mkdirs()
                val inputStream = zipFile.getInputStream(el)

                val bis = BufferedInputStream(inputStream)
                val out: OutputStream = FileOutputStream(unZipEl)
                // Copies in 2048-byte chunks. On a copy error both streams are closed and the
                // error is rethrown to the outer catch, which reports -1006 and removes the
                // version record.
                try {
                    while (bis.read(buf).also { numRead = it } != -1) {
                        out.write(buf, 0, numRead)
                    }
                    out.flush()
                } catch (throwable: Throwable) {
                    try { out.close() } catch (ignored: IOException) { }
                    try { bis.close() } catch (ignored: IOException) { }
                    throw throwable
                }
                // A close failure sets hasException and stops extracting. That path reports -1006
                // but neither saves nor removes the version record.
                try {
                    bis.close()
                    out.close()
                    inputStream.close()
                } catch (throwable: Throwable) {
                    Logger2.exception(
                        "AssetsLoader",
                        "unzip err",
                        throwable
                    )
                    hasException = true
                    exceptionMessage = throwable.message ?: ""
                    break
                }
            }

            reportUnzipEvent(if (!hasException) 0x0 else -1, "")

            if (hasException) {
                notifyResult(-1006, "unzip err: $exceptionMessage", null)
            } else {
                Logger2.info(
                    "AssetsLoader",
                    "unzip file done"
                )

                // After listeners are told of success, the MD5 and output path are saved for this
                // app version, and the zip is deleted.
                assetsInfo!!.localAssetsPath = customAssetsPath
                notifyResult(0, "success", assetsInfo)

                if (assetsInfo!!.md5 != null) {
                    MMKVUtil.putString("subPackageMD5", assetsInfo!!.md5!!)
                }
                // The per-version record that getStoredAssetsPath and hasUnzippedPackage read on
                // later calls.
                MMKVUtil.putString(getUnzippedVersionKey(), customAssetsPath)
                Logger2.info("AssetsLoader", "delete zip file, assets unzip to customAssetsPath:$customAssetsPath")
                File(assetsInfo!!.localZipPath).delete()
            }
        } catch (e: Throwable) {
            reportUnzipEvent(-2, e.message ?: "")
            Logger2.exception(
                "AssetsLoader",
                "unzip assets file err: ",
                e
            )
            // 删除当前版本的解压记录
            MMKVUtil.remove(getUnzippedVersionKey())
            // The record was removed above, so hasUnzippedPackage returns false and the next call
            // downloads and unzips again.
            notifyResult(-1006, "unzip failed", null)
        } finally {
            try { zipFile?.close() } catch (ignored: IOException) { }
            //本解码流程彻底结束，清空相关信息
            Logger2.info("AssetsLoader", "clean stale version info")
            // Runs on success and failure. It drops unzip records left by other app versions and
            // keeps only the current one.
            // The libapp.so patch keeps its own record ("..._hotfix_app_so_version_unzipped").
            MMKVUtil.removeMatching { it.contains("version_unzipped") && !it.contains("hotfix_app_so") && it != getUnzippedVersionKey() }
        }
    }

    /**
     * 停止下载
     */
    fun stopDownloadOnGameStart() {
        // Pending retries are dropped even when nothing is downloading. Only a running download is
        // marked cancelled, and no listener is notified here.
        handler.removeMessages(requestRetryWhat)
        handler.removeMessages(downloadRetryWhat)

        if (!downloading) {
            return
        }
        cancelled = true
        TDMReportUtil.reportEvent3(
            "ei",
            mapOf(
                "name" to "assets_stop_download_when_game_start",
                "duration" to (System.currentTimeMillis() - startTime).toString(),
            )
        )
    }

    /**
     * 用户手动关闭取消资源安装
     */
    fun cancelByUser() {
        // Listeners get -1007 at once and the list is cleared, while downloading stays true until
        // the running download ends.
        cancelled = true
        notifyResult(-1007, "cancel by user", null)
        TDMReportUtil.reportEvent3(
            "ei",
            mapOf(
                "name" to "assets_user_exit",
                "duration" to (System.currentTimeMillis() - startTime).toString(),
            )
        )
    }

    /**
     * assetsInfo这个数据是否填写完整
     */
    private fun isAssetsInfoValid(): Boolean {
        // Both failure branches notify -1001 themselves, so callers just return.
        assetsInfo ?: run {
            Logger2.error(
                "AssetsLoader",
                "downloadAssetsFile: assetsInfo error"
            )
            notifyResult(
                -1001,
                "assets error: assetsInfo obj null",
                null
            )
            return false
        }
        if (assetsInfo?.fileUrl.isNullOrEmpty()) {
            Logger2.error(
                "AssetsLoader",
                "downloadAssetsFile: assetsInfo error:file url empty"
            )
            notifyResult(-1001, "assets error: file url is empty", null)
            return false
        }
        return true
    }

    private fun isMd5Matching(mZip: File): Boolean {
        // Returns false when assetsInfo or its md5 is null.
        val md5sum = FileUtil.md5(mZip)
        //md5 一致
        return assetsInfo?.md5?.let {
            it == md5sum
        } ?: false
    }

    /**
     * 获取已存储的 assets 路径
     */
    private fun getStoredAssetsPath(): String {
        // Returns an empty string when this app version has no unzip record, and
        // hasUnzippedPackage treats that as no package.
        return MMKVUtil.getString(getUnzippedVersionKey()) ?: ""
    }

    private fun getUnzipOutputPath(): String? {
        // Internal storage must have more than twice fileSize free. For a 100 MB package, that
        // means more than 200 MB.
        val customAssetsPath = if (hasEnoughInternalSpace(2)) {
            io.flutter.util.PathUtils.getDataDirectory(context)
        } else {
            context.getExternalFilesDir("assets")?.absolutePath
        }
        Logger2.info("AssetsLoader", "getUnzipOutputPath $customAssetsPath")
        return customAssetsPath?.let {
            "$it${File.separator}cyriren_assets"
        }
    }

    /**
     * 本地沙盒，需要两倍包的大小
     */
    private fun hasEnoughInternalSpace(multiply: Int): Boolean {
        // fileSize defaults to 0 when assetsInfo is null, so then any positive free space passes.
        val size = assetsInfo?.fileSize ?: 0
        return CyrirenUtil.getAvailableDataBytes() > (size * multiply)
    }

    /**
     * sd卡，只需要1倍包的大小
     */
    private fun hasEnoughExternalSpace(multiply: Int): Boolean {
        // The external check uses the free space of the app's external files dir against one times
        // fileSize when called from buildZipDownloadPath.
        val size = assetsInfo?.fileSize ?: 0
        return CyrirenUtil.getAvailableSdcardBytes(context.getExternalFilesDir(null)?.absolutePath) > (size * multiply)
    }

    /**
     * Builds the info only from saved values: the stored path and the three ext switches. It has
     * no URL or MD5.
     */
    fun getAvailableAssetsInfo(): AssetsInfo? {
        if (hasUnzippedPackage()) {
            val availableAssetsInfo = AssetsInfo()
            availableAssetsInfo.localAssetsPath = getStoredAssetsPath()
            val ext = Ext()
            ext.separateSo = MMKVUtil.getInt("separateSo")
            ext.separateAssets = MMKVUtil.getInt("separateAssets")
            ext.dartVmLeakSwitch = MMKVUtil.getInt("dartVmLeakSwitch")
            availableAssetsInfo.extObj = ext
            return availableAssetsInfo
        }
        return null
    }

    /**
     * A package is valid only when the recorded folder holds what the saved flags require. With
     * separateSo=1 and separateAssets=0, it needs VmSnapshotData.dat or IsolateSnapshotData.dat at
     * the top level. With both flags 0, it is never valid.
     */
    private fun hasUnzippedPackage(): Boolean {
        val assert: String = getStoredAssetsPath()
        if (assert.isEmpty()) {
            return false
        }
        val pkgContainsSoPart = MMKVUtil.getInt("separateSo", 0) == 1
        val pkgContainFlutterAssets = MMKVUtil.getInt("separateAssets", 0) == 1
        val file = File(assert)
        var foundAssets = false
        var foundSoSnapshot = false
        file.listFiles()?.forEach {
            if (it.name == "flutter_assets") {
                foundAssets = true
            }
            if (it.name == "VmSnapshotData.dat"
                || it.name == "IsolateSnapshotData.dat"
            ) {
                foundSoSnapshot = true
            }
        }

        Logger2.info("AssetsLoader",
            "pkgContainsSoPart: $pkgContainsSoPart pkgContainFlutterAssets:$pkgContainFlutterAssets foundAssets:$foundAssets foundSoSnapshot:$foundSoSnapshot")

        if (pkgContainsSoPart && pkgContainFlutterAssets) {
            return foundAssets && foundSoSnapshot
        } else if (pkgContainFlutterAssets) {
            return foundAssets
        } else if (pkgContainsSoPart) {
            return foundSoSnapshot
        }

        return false
    }

    /**
     * One key per app version, in the form "<appVersion>_version_unzipped".
     */
    private fun getUnzippedVersionKey(): String {
        return UserManager.getInstance().appVersion + "_version_unzipped"
    }

    // 已保存的版本与当前版本是否不同
    private fun isVersionChanged(): Boolean {
        // The empty default makes the first run count as a version change.
        val saveAppVersion = MMKVUtil.getString("currentVersion", "");
        val currentVersion = UserManager.getInstance().appVersion

        Logger2.debug(
            "AssetsLoader",
            "saveAppVersion: $saveAppVersion currentVersion $currentVersion"
        )
        return (saveAppVersion != currentVersion)
    }

    /**
     * Called after each successful info fetch. Within one app version, a new package MD5 resets
     * the pre-download counter so the limit in assembleAssets starts over.
     */
    private fun updateConfig() {
        if (!isVersionChanged()) {
            //在内部版本没有跃迁的情况下，如果md5变化，则可以重新上报累计版本的文件下载事件
            if (isSubPackageChanged()) {
                Logger2.debug("AssetsLoader", "updateConfig as CurrentVersionMd5Change")
                MMKVUtil.putInt("preDownloadRequestCountCurrentVersionEvent", 0)
            }
        }
    }

    /**
     * Called from assembleAssets. On an app version change, it resets the pre-download counter and
     * the once-per-version report flag, then saves the new version.
     */
    private fun recordCurrentVersion() {
        if (isVersionChanged()) {
            //版本变化会有新的分区重新上报下载事件
            MMKVUtil.putInt("preDownloadRequestCountCurrentVersionEvent", 0)
            val currentVersion = UserManager.getInstance().appVersion
            MMKVUtil.putString("currentVersion", currentVersion)
            MMKVUtil.putBoolean("hasUploadCurrentVersionAssetsLoadSuccessEvent", false);
        }
    }

    private fun scheduleDownloadRetry() {
        // The default of 5 applies only while the key is absent, and a stored 0 disables download
        // retries. The delay is 4^n seconds: retry 1 waits 4000 ms, retry 2 waits 16000 ms and
        // retry 5 waits 1024000 ms.
        val maxRetryCount = MMKVUtil.getInt("retryDownloadMaxCount", 5)
        if (retryCount < maxRetryCount) {
            retryCount++
            val backoffMillis = 4.0.pow(retryCount.toDouble()) * 1000
            Logger2.info("AssetsLoader", "retry download time: $retryCount delay time:$backoffMillis")
            handler.sendMessageDelayed(handler.obtainMessage(downloadRetryWhat), backoffMillis.toLong())
        }
    }

    /**
     * Reads the same retryDownloadMaxCount key, but with a default of 10, and uses the same 4^n
     * second backoff for info request retries.
     */
    private fun scheduleRequestRetry() {
        val maxRetryCount = MMKVUtil.getInt("retryDownloadMaxCount", 10)
        if (requestRetryCount < maxRetryCount) {
            requestRetryCount++
            val backoffMillis = 4.0.pow(requestRetryCount.toDouble()) * 1000
            Logger2.info("AssetsLoader", "retry request asset api time: $requestRetryCount delay time:$backoffMillis")

            handler.sendMessageDelayed(handler.obtainMessage(requestRetryWhat), backoffMillis.toLong())
        }
    }
}
