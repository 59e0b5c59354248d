/*
 * Forwards download requests from native code to a registered download proxy and reports each
 * result back to native code. Native code calls download with a URL, a target directory, a JSON
 * object of request headers and an opaque callback handle. The header JSON is parsed into a map
 * before the request is passed on. Both the failure and success listener paths post a job to the
 * IO thread-pool proxy, and that job calls onDownloadResponse with the same handle. If either
 * proxy is not registered, the safe calls skip the request and no response reaches native code.
 */
package com.tencent.filament.zplanservice.cpp

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.filament.zplanservice.proxy.api.IFilamentThreadPoolProxy
import com.tencent.filament.zplanservice.proxy.api.IZplanFilamentDownloadProxy
import com.tencent.filament.zplanservice.proxy.core.ProxyManager
import com.tencent.filament.zplanservice.proxy.listener.IDownloadListener
import com.tencent.filament.zplanservice.util.log.FLog
import io.github.landerlyoung.jenny.NativeMethodProxy
import io.github.landerlyoung.jenny.NativeProxy

@Keep
@NativeProxy(allFields = false, allMethods = false)
object ZPlanFilamentDownloader {

    const val TAG = "ZPlanFilamentDownloader"

    /**
     * Calls back into native code with the handle from download unchanged; a null path, a null
     * header and status -1 together mean failure.
     */
    private external fun onDownloadResponse(downloadCallback: Long, filePath: String?, statusCode: Int, headerJson: String?)

    @JvmStatic
    @NativeMethodProxy
    fun download(url: String, saveDirectoryPath: String, header: String, callback: Long) {
        FLog.i(TAG, "download: url: $url, saveDirectoryPath: $saveDirectoryPath, header: $header")
        ProxyManager.get(IZplanFilamentDownloadProxy::class.java)?.download(
            url,
            saveDirectoryPath,
            toMap(header),
            object : IDownloadListener {
                override fun onDownloadFail(errorMsg: String) {
                    FLog.i(TAG, "onDownloadFail url:$url, errorMsg:$errorMsg")
                    ProxyManager.get(IFilamentThreadPoolProxy::class.java)?.executeIOJob(Runnable {
                        onDownloadResponse(callback, null, -1, null)
                    })
                }

                // A header whose value list is empty maps to "", so {"A":["x","y"],"B":[]} becomes
                // {"A":"x","B":""}.
                override fun onDownloadSuccess(filePath: String?, statusCode: Int, header: Map<String, List<String>>?) {
                    // Keep only the first value of each response header
                    val simpleHeader = header?.mapValues { it.value.getOrElse(0) { "" } }
                    FLog.i(TAG, "onDownloadSuccess url:$url filePath: $filePath, statusCode: $statusCode, header: ${Gson().toJson(simpleHeader)}")
                    ProxyManager.get(IFilamentThreadPoolProxy::class.java)?.executeIOJob(Runnable {
                        // When the proxy passes no headers, simpleHeader is null and Gson
                        // serializes it as the string "null".
                        onDownloadResponse(callback, filePath, statusCode, Gson().toJson(simpleHeader))
                    })
                }
            }
        )
    }

    private fun toMap(headerJson: String): Map<String, String> {
        val typeToken = object : TypeToken<Map<String?, String?>?>() {}.type
        return Gson().fromJson(headerJson, typeToken)
    }
}
