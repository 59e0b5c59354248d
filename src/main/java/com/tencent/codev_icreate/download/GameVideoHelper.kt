/*
 * Resolves a video source to a local file path and reports the result through callbacks. Sources
 * starting with "http" are cached in the template resource directory under the last segment of the
 * URL path. They are downloaded only when that file is missing. Any other source must already
 * exist on disk.
 */
package com.tencent.codev_icreate.download

import com.tencent.codev_icreate.utils.Logger
import com.tencent.icreate_network.download.DownLoadHandler
import com.tencent.icreate.download.DownloadEntity
import com.tencent.icreate.download.DownloadManager
import com.tencent.icreate.render.ICreateKit
import com.tencent.videocut.utils.FileUtils
import java.io.File
import java.net.URL

object GameVideoHelper {
    fun checkGameVideo(
        src: String?,
        onSuccess: (String) -> Unit,
        onProgress: (Float) -> Unit,
        onFail: (String) -> Unit
    ) {
        // Any string starting with "http" takes the download path, which includes "https".
        if (src != null && src.startsWith("http")) {
            val url = URL(src)
            val path = url.path
            val file = File(path)
            val fileName = file.name
            val videoSrc = ICreateKit.templateResDir + File.separator + fileName

            if (FileUtils.exist(videoSrc)) {
                onSuccess(videoSrc)
                return
            }

            val dir = ICreateKit.templateResDir
            val downloadInfo = DownloadEntity(src, fileName, dir)
            DownloadManager.downloadRes(downloadInfo, object : DownLoadHandler() {
                override fun onFailure(url: String?, e: Throwable?) {
                    super.onFailure(url, e)
                    Logger.e("download video error " + e?.message)
                    onFail("download video error " + e?.message)
                }

                override fun onProgress(progress: Float) {
                    super.onProgress(progress)
                    onProgress.invoke(progress)
                }

                override fun onSuccess(isFile: Boolean, length: Long?, filePath: String?) {
                    super.onSuccess(isFile, length, filePath)
                    // Reports the computed cache path, not the filePath that the download handler
                    // passes in.
                    onSuccess(videoSrc)
                }
            })
        } else if (FileUtils.exist(src)) {
            onSuccess(src!!)
        } else {
            onFail("filePath is error")
            Logger.e("filePath is error path is: $src")
        }
    }
}
