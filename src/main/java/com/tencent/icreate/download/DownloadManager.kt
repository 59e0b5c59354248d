/*
 * Downloads files over OkHttp into a folder, writing each one to a ".tmp" sibling and renaming it
 * once the body is fully read, and reports the outcome through a DownLoadHandler. Each request is
 * keyed by "savePath/fileName". DownloadListenerManager holds the handler under that key while the
 * request is in flight, and every ending path releases the key. The batch overload starts one
 * single download per entity and combines their progress into an average and their endings into a
 * MultiTaskCounter. cancelByTag and cancelAll cancel the client's queued and running calls and
 * delete that path's files.
 */
package com.tencent.icreate.download

import android.util.Log
import android.webkit.URLUtil
import com.tencent.icreate_network.download.DownLoadHandler
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object DownloadManager {

    /**
     * Reassigned on every single download. cancelAll and cancelByTag check initialisation first.
     */
    lateinit var client: OkHttpClient

    /**
     * Starts one asynchronous download and returns at once; the result reaches the listener later
     * from an OkHttp thread.
     */
    fun downloadRes(downloadInfo: DownloadEntity, listener: DownLoadHandler) {
        val resUrl = downloadInfo.resUrl
        var fileName = downloadInfo.fileName
        // An empty fileName is replaced by a name that URLUtil.guessFileName derives from the URL.
        if (fileName.isEmpty()) {
            fileName = URLUtil.guessFileName(resUrl, null, null)
        }
        val savePath = downloadInfo.savePath
        // If the folder is missing and can't be created, onFinish and then onFailure are called
        // directly, with an empty message, and no request is made.
        if (!checkSaveFolder(savePath)) {
            listener.onFinish()
            listener.onFailure("", Throwable())
            return
        }
        // The tag is the file's path: the in-flight key, the OkHttp request tag and the path
        // deleteTempFile removes.
        val requestTag = "$savePath/$fileName"
        // A false result means, per the log line, that a download to this path is already
        // registered; the caller then gets a success report with contentLength -1 and no second
        // request is made.
        if (!DownloadListenerManager.addListener(requestTag, listener)) {
            Log.e(DOWNLOAD_REQUEST_TAG, "Already request of url:$resUrl")
            listener.sendSuccessMessage(true, -1, fileName)
            listener.sendFinishMessage()
            return
        }
        client = DownloadClient.getClient()
        val request = Request.Builder()
            .get()
            .tag(requestTag)
            .url(resUrl)
            .build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(
                    DOWN_RESPONSE_RESULT,
                    """
                        
                        
                        ============== onFailure Failure==============
                        resUrl:$resUrl
                        fileName:$savePath
                        Failure:${e.message}
                        ============== DownloadRes ==============
                        
                        """.trimIndent()
                )
                listener.sendFailureMessage("", e)
                // Releasing the key lets a later call for the same path start a new request.
                DownloadListenerManager.removeListener(requestTag)
                listener.sendFinishMessage()
            }

            override fun onResponse(call: Call, response: Response) {
                handleResponse(resUrl, savePath, fileName, listener, response)
            }
        })
    }

    /**
     * Batch form, where progress is the mean of one slot per URL plus template slots. An empty
     * list calls onFinish(0) at once and reports no progress.
     */
    fun downloadRes(
        downloadInfoList: MutableList<DownloadEntity>,
        templateSize: Int,
        downloadListener: IMultiDownloadListener?
    ) {
        if (downloadInfoList.isEmpty()) {
            downloadListener?.onFinish(0)
            return
        }
        val listenerMap = LinkedHashMap<String, Float>()
        val taskCounter = MultiTaskCounter(downloadInfoList.size)
        // Template slots "0" to "templateSize" are preset to 1f. For example, templateSize 1 adds
        // two full slots, and with two URLs at 0f and 0.5f, calProgress gives (1+1+0+0.5)/4 =
        // 0.625. A negative templateSize adds none.
        if (templateSize >= 0) {
            for (index in 0..templateSize) {
                listenerMap[index.toString()] = 1f
            }
        }
        for (downloadInfo in downloadInfoList) {
            // Slots are keyed by resUrl, so two entities with the same URL share one progress
            // slot.
            listenerMap[downloadInfo.resUrl] = 0f
            downloadRes(downloadInfo, object : DownLoadHandler() {
                override fun onProgress(progress: Float) {
                    listenerMap[downloadInfo.resUrl] = progress
                    downloadListener?.onProgress(calProgress(listenerMap))
                }

                override fun onFailure(msg: String?, cause: Throwable?) {
                    super.onFailure(msg, cause)
                    downloadListener?.onFailure(downloadInfo, msg, cause)
                    // A failure is routed through onSuccess(false, ...) so that it still advances
                    // the counter.
                    onSuccess(false, null, null)
                }

                override fun onSuccess(isReuseFile: Boolean, contentLength: Long?, fileName: String?) {
                    super.onSuccess(isReuseFile, contentLength, fileName)
                    // Every task advances the counter, a failed one (from onFailure) as not
                    // succeeded, so onFinish fires once all have ended.
                    taskCounter.finishTask(isReuseFile)
                    if (downloadListener != null && taskCounter.hasFinishAllTask()) {
                        downloadListener.onFinish(taskCounter.getSuccessCount())
                        // Clearing the slots after the final report means any later progress call
                        // averages only its own entry.
                        listenerMap.clear()
                    }
                }
            })
        }
    }

    /**
     * Matches with equals against each call's request tag, which downloadRes sets to the path
     * string. Both dispatcher lists are scanned because a call is either still queued or already
     * running.
     */
    fun cancelByTag(tag: Any?) {
        if (tag == null || !::client.isInitialized) {
            return
        }
        // 请求队列中的
        for (call in client.dispatcher().queuedCalls()) {
            if (tag == call.request().tag()) {
                call.cancel()
                deleteTempFile(call.request().tag())
            }
        }
        // 正在执行的
        for (call in client.dispatcher().runningCalls()) {
            if (tag == call.request().tag()) {
                call.cancel()
                deleteTempFile(call.request().tag())
            }
        }
    }

    fun cancelAll() {
        if (!::client.isInitialized) {
            return
        }
        for (call in client.dispatcher().queuedCalls()) {
            call.cancel()
            deleteTempFile(call.request().tag())
        }
        for (call in client.dispatcher().runningCalls()) {
            call.cancel()
            deleteTempFile(call.request().tag())
        }
    }

    /**
     * Deletes both the partial "<tag>.tmp" and the final file. For the tag
     * "/sdcard/download/a.zip", that is "/sdcard/download/a.zip.tmp" and "/sdcard/download/a.zip",
     * so cancelling after the rename also removes the finished file.
     */
    private fun deleteTempFile(tag: Any?) {
        if (tag != null && tag.toString().isNotEmpty()) {
            File(tag.toString() + ".tmp").delete()
            File(tag.toString()).delete()
        }
    }

    /**
     * Turns a response into exactly one of these outcomes: failure, reuse of an existing file, or
     * a fresh write. Each one releases the path's key, sends a finish message and closes the
     * response or the stream.
     */
    private fun handleResponse(
        resUrl: String,
        savePath: String,
        fileName: String,
        resHttp: DownLoadHandler,
        response: Response
    ) {
        Log.e(
            DOWN_RESPONSE_RESULT,
            """
            
            
            =========================== onResponse success ============================
            resUrl:$resUrl
            fileName:$fileName
            message:${response.message()}
            ============================ DownloadRes ============================
            
            """.trimIndent()
        )

        // Any status outside 200 to 299 counts as a failure, reported as a NullPointerException
        // that carries the code.
        if (response.code() < 200 || response.code() > 299) {
            DownloadListenerManager.removeListener("$savePath/$fileName")
            resHttp.sendFailureMessage(
                response.body().toString(),
                NullPointerException("response code error ${response.code()}")
            )
            resHttp.sendFinishMessage()
            response.close()
            return
        }
        val file = File(savePath, fileName)
        // An existing file whose length equals the body's contentLength is reported as reused at
        // progress 1.0, and the body is never read. An unknown length (-1) can never match a file
        // length.
        if (file.exists()) {
            val fileLength = file.length()
            if (response.body() != null) {
                if (fileLength == response.body()!!.contentLength()) {
                    Log.d(
                        DOWN_RESPONSE_RESULT,
                        """
                        
                        
                        =========================== onResponse FileExits ============================
                        resUrl:$resUrl
                        message: file ${file.absolutePath} exits.
                        ============================ DownloadRes ============================
                        
                        """.trimIndent()
                    )
                    resHttp.sendProgressMessage(1.0f)
                    resHttp.sendSuccessMessage(true, response.body()?.contentLength(), fileName)
                    DownloadListenerManager.removeListener("$savePath/$fileName")
                    resHttp.sendFinishMessage()
                    response.close()
                    return
                }
            }
        }
        // Bytes go to "<fileName>.tmp", so a half-written file never sits under the final name.
        val downloadTempFile = File(savePath, "$fileName.tmp")
        // If the temp file can't be opened, the download fails before any bytes are read.
        val fos = try {
            FileOutputStream(downloadTempFile)
        } catch (e: Exception) {
            DownloadListenerManager.removeListener("$savePath/$fileName")
            resHttp.sendFailureMessage(response.body().toString(), e)
            resHttp.sendFinishMessage()
            response.close()
            return
        }
        try {
            val inputStream = response.body()?.byteStream()
            // Copies the body in 2048-byte chunks until read returns -1 at the end of the stream.
            val buffer = ByteArray(2048)
            var len: Int
            while (true) {
                len = inputStream?.read(buffer)!!
                if (len != -1) {
                    fos.write(buffer, 0, len)
                } else {
                    break
                }
            }
            fos.flush()
            val sourcePath = File(savePath, fileName ?: "unknown.file")
            // Only here does the finished temp file take the final name that the reuse check and
            // deleteTempFile look for.
            downloadTempFile.renameTo(sourcePath)
            resHttp.sendSuccessMessage(true, response.body()?.contentLength(), fileName)
        } catch (e: Exception) {
            Log.e(
                DOWN_RESPONSE_RESULT, """
                        
                        ============================ onResponse Exception ============================
                        resUrl:$resUrl
                        fileName:$savePath
                        Failure${e.message}
                        ============================ DownloadRes ============================
                        """.trimIndent()
            )
            // On a read or write error the partial temp file is removed, so the next attempt
            // starts clean.
            downloadTempFile.delete()
            resHttp.sendFailureMessage(response.body().toString(), e)
        } finally {
            fos.close()
            DownloadListenerManager.removeListener("$savePath/$fileName")
            resHttp.sendFinishMessage()
        }
    }

    /**
     * Plain mean of all slots, so every URL and template slot weighs the same whatever its file
     * size.
     */
    private fun calProgress(listenerMap: MutableMap<String, Float>): Float {
        var totalProgress = 0f
        for ((_, value) in listenerMap) {
            totalProgress += value
        }
        return totalProgress / listenerMap.size
    }

    /**
     * Returns false only when the folder was missing and mkdirs failed.
     */
    private fun checkSaveFolder(resSavePath: String): Boolean {
        val folder = File(resSavePath)
        if (!folder.exists()) {
            val result = folder.mkdirs()
            return result
        }
        return true
    }

    /**
     * Atomic counters, because the tasks end on different OkHttp threads. hasFinishAllTask is true
     * only when the completed count equals totalTask exactly.
     */
    class MultiTaskCounter(val totalTask: Int) {
        private val completeAtomic = AtomicInteger(0)
        private val successAtomic = AtomicInteger(0)
        fun finishTask(isSuccess: Boolean) {
            if (isSuccess) {
                successAtomic.addAndGet(1)
            }
            completeAtomic.addAndGet(1)
        }

        fun hasFinishAllTask() = completeAtomic.get() == totalTask
        fun getSuccessCount() = successAtomic.get()
        fun getCompleteCount() = completeAtomic.get()
    }

    const val DOWNLOAD_REQUEST_TAG = "download_request"
    const val DOWN_RESPONSE_RESULT = "gtdown"
    const val HTTP_RESPONSE_RESULT = "gthttp"
    const val DEFAULT_TEMPLATE_RES_SAVE_PATH = "/sdcard/download"
}
