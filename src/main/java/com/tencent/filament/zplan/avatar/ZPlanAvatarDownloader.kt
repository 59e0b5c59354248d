/*
 * Each download asks the host's download proxy, sending If-None-Match when a kept ETag record
 * still points at an existing file. The answer's status then picks the path: a 304 returns the
 * kept file, a 200 copies the archive into downloadDir and records its ETag, and anything else is
 * passed on unchanged. Records and archives both live in downloadDir, named by the url's md5.
 */
package com.tencent.filament.zplan.avatar

import com.tencent.filament.zplan.FilamentConstant
import com.tencent.filament.zplan.engine.js.FilamentMD5Util
import com.tencent.filament.zplanservice.proxy.api.IFilamentDownloadProxy
import com.tencent.filament.zplanservice.proxy.api.channel.ETagInfo
import com.tencent.filament.zplanservice.proxy.core.ProxyManager
import com.tencent.filament.zplanservice.proxy.listener.IDownloadListener
import com.tencent.filament.zplanservice.util.log.FLog
import com.tencent.zplan.common.utils.StringUtil
import java.io.File
import org.json.JSONObject

/**
 * Downloads avatar archives through the host's download proxy into [downloadDir], one file per
 * url, and keeps each one's ETag beside it ("etag", "filepath"): the next download of the url asks
 * with If-None-Match, and a 304 answers with the kept file.
 */
class ZPlanAvatarDownloader(private val downloadDir: String) {

    fun download(url: String, listener: ZPlanAvatarDownloadListener) {
        val proxy = ProxyManager.get(IFilamentDownloadProxy::class.java)
        // Without the host's proxy the download fails at once and no request is sent.
        if (proxy == null) {
            listener.onDownloadFail(FilamentConstant.FilamentFetchResourceErrorCode.FETCH_RESOURCE_ERROR_DOWNLOAD_FAIL, "no download proxy")
            return
        }
        val kept = etagRecord(url)
        // No usable record means an empty header map, so the request is unconditional.
        val headers = if (kept != null) mapOf("If-None-Match" to kept.optString("etag")) else emptyMap()
        proxy.download(url, headers, object : IDownloadListener {
            override fun onDownloadSuccess(filePath: String?, statusCode: Int, header: Map<String, List<String>>?) {
                when {
                    // A 304 is honoured only with a kept record; a 304 without one falls through
                    // to the last branch with the proxy's own path.
                    statusCode == FilamentConstant.HTTP_STATUS_CODE.NOT_MODIFIED && kept != null ->
                        listener.onDownloadSuccess(kept.optString("filepath"), statusCode)
                    statusCode == FilamentConstant.HTTP_STATUS_CODE.OK && filePath != null -> {
                        // The copy is named by the url's md5 alone, beside its .etag record, and
                        // replaces any earlier copy.
                        val file = File(downloadDir, FilamentMD5Util.md5(url))
                        try {
                            File(filePath).copyTo(file, overwrite = true)
                        } catch (e: Exception) {
                            FLog.e(TAG, "keep download fail. url: $url", e)
                            listener.onDownloadFail(FilamentConstant.FilamentFetchResourceErrorCode.FETCH_RESOURCE_ERROR_UNKNOWN, e.toString())
                            return
                        }
                        // Header names are matched ignoring case and only the first value is kept;
                        // without an ETag the archive is still returned but nothing is recorded,
                        // so the next request is unconditional.
                        val eTag = header?.entries?.firstOrNull { it.key.equals("ETag", true) }?.value?.firstOrNull()
                        if (!eTag.isNullOrEmpty()) {
                            saveEtagMessage(ETagInfo(url, eTag, file.path))
                        }
                        listener.onDownloadSuccess(file.path, statusCode)
                    }
                    else -> listener.onDownloadSuccess(filePath, statusCode)
                }
            }

            override fun onDownloadFail(errorMsg: String) {
                listener.onDownloadFail(FilamentConstant.FilamentFetchResourceErrorCode.FETCH_RESOURCE_ERROR_DOWNLOAD_FAIL, errorMsg)
            }
        })
    }

    /** Answers the ETag kept for [url], or null. */
    fun getEtagMessage(url: String, callback: (String?) -> Unit) {
        // Reads the record synchronously, so the callback runs before this returns.
        callback(etagRecord(url)?.optString("etag"))
    }

    fun saveEtagMessage(info: ETagInfo) {
        try {
            File(downloadDir).mkdirs()
            etagFile(info.url).writeText(JSONObject().put("etag", info.eTag).put("filepath", info.fassetCachePath).toString())
        } catch (e: Exception) {
            FLog.e(TAG, "saveEtagMessage fail. url: ${info.url}", e)
        }
    }

    /** The kept record of [url], while the file it names is still there. */
    private fun etagRecord(url: String): JSONObject? {
        val file = etagFile(url)
        // A missing record file, or a null from StringUtil.toJSONObject, gives no record.
        val record = if (file.exists()) StringUtil.toJSONObject(file.readText()) ?: return null else return null
        return record.takeIf { it.optString("etag").isNotEmpty() && File(it.optString("filepath")).exists() }
    }

    private fun etagFile(url: String) = File(downloadDir, FilamentMD5Util.md5(url) + ".etag")

    companion object {
        private const val TAG = "ZPlanAvatarDownloader"
    }
}
