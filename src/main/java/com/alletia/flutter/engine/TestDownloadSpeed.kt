/*
 * Runs a one-time test download of a URL and reports how long it took, without keeping the file.
 * testDownload skips URLs already stored under the tested key, records the start time and enqueues
 * an OkHttp request. The callback streams the body to a temp file in the external tmp directory,
 * renames it, reports success, stores the URL, then deletes the directory. Failures report -2 when
 * the response cannot be handled and -3 when setup throws; a network failure is only logged. Each
 * report carries the elapsed time and whether markEntered has been called. startTime and entered
 * are shared between the caller and OkHttp's callback thread.
 */
package com.alletia.flutter.engine

import android.content.Context
import android.webkit.URLUtil
import app.cyriren.util.FileUtil
import app.cyriren.util.MMKVUtil
import com.alletia.common.log.Logger2
import com.alletia.cyriren.utils.report.TDMReportUtil
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal object TestDownloadSpeed {
    /**
     * Reset by every testDownload call, so durations are measured from the most recent start.
     */
    private var startTime:Long = 0
    /**
     * Set by markEntered and never cleared; reportResult turns it into entered or not_entered.
     */
    private var entered = false
    private fun getTempDir(ctx: Context): String? {
        return ctx.getExternalFilesDir("tmp")?.absolutePath
    }

    private class TestDownloadCallback(private val context: Context, private val url: String): Callback {
        override fun onFailure(call: Call, e: IOException) {
            Logger2.info("TestDownloadSpeed","OkHttpClient request onFailure")
        }

        override fun onResponse(call: Call, response: Response) {
            // Wipes leftovers from earlier runs, then recreates the empty directory.
            val tempDirBeforeDownload = File(getTempDir(context))
            FileUtil.deleteRecursively(tempDirBeforeDownload)
            tempDirBeforeDownload.mkdirs()
            var inputStream: InputStream? = null
            // The final name is guessed from the URL; data is written to a temp file in the same
            // directory first, then renamed to it.
            val unzipFile = File(tempDirBeforeDownload, URLUtil.guessFileName(url, null, null))
            Logger2.info("TestDownloadSpeed","onResponse : " + response.code() + "  tid: " + Thread.currentThread().id)
            val buffer = ByteArray(1024*4)
            var byteCount = 0
            // 写入的temp文件
            val outFileTemp = File.createTempFile("test", ".zip", unzipFile.parentFile)
            val fos = BufferedOutputStream(FileOutputStream(outFileTemp))
            try {
                // A non-successful response jumps to the catch and is reported as -2, with the
                // HTTP code prefixed to the message.
                if (!response.isSuccessful) throw IOException(" unsuccessful response")
                inputStream = response.body()?.byteStream()
                // Reads in 4 KB chunks until read returns -1 at end of stream.
                var readLen = inputStream!!.read(buffer)
                byteCount += readLen
                while (readLen != -1){
                    fos.write(buffer, 0, readLen)
                    readLen = inputStream.read(buffer)
                    byteCount += readLen
                }
                fos.flush()
                val renameSuc = outFileTemp.renameTo(unzipFile)
                Logger2.debug("TestDownloadSpeed", "renameSuc: $renameSuc sum:$byteCount outFile:$unzipFile tmpFile:$outFileTemp, test file will be deleted")
                reportResult(0,"sucess")
                // Storing the URL makes later testDownload calls with the same URL return early.
                MMKVUtil.putString("tested", url)
                // The downloaded file is deleted right after success; only the timing report is
                // kept.
                FileUtil.deleteRecursively(tempDirBeforeDownload)
            } catch (e:Throwable) {
                Logger2.error("TestDownloadSpeed", "download err", e)
                reportResult(-2,"${response.code()}" + e.message)
            } finally {
                // Close errors are ignored, so they cannot replace the result already reported.
                try {
                    inputStream?.close()
                    fos.close()
                } catch (e: Throwable) {
                }
            }
        }

    }

    private fun reportResult(code:Int, desc: String) {
        // Duration is now minus the latest startTime; a -3 report from setup gives a value near
        // zero.
        val extra = if (entered) "entered" else "not_entered"
        TDMReportUtil.reportEvent3("ei", mapOf("name" to "test_downloaded",
                "duration" to "${System.currentTimeMillis()-startTime}",
                "code" to "$code", "desc" to desc, "extra" to extra))
    }

    fun testDownload(context: Context, url:String) {
        try {
            // Only the last tested URL is stored, so testing a different URL replaces it.
            if (MMKVUtil.getString("tested") == url) {
                Logger2.debug("TestDownloadSpeed", "has test download")
                return
            }
            startTime = System.currentTimeMillis()
            val request: Request = Request.Builder().url(url).build()
            // A new client is built for each test.
            val okHttpClient = OkHttpClient()
            okHttpClient.newCall(request).enqueue(TestDownloadCallback(context,url))
        } catch (e:Throwable) {
            Logger2.error("TestDownloadSpeed", "", e)
            reportResult(-3,e.message?:"")
        }
    }

    /**
     * Sets the flag read by reportResult, so reports sent after this call carry extra=entered.
     */
    fun markEntered() {
        try {
            System.currentTimeMillis()
            entered = true
        } catch (e:Throwable) {
            Logger2.error("TestDownloadSpeed", e.message ?: "", e)
        }
    }

}
