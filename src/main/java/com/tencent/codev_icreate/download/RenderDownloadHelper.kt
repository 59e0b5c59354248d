/*
 * Builds and starts downloads for the resources a template needs. handleTemplateData cancels all
 * running downloads, then walks each EffectData. Image and text layers add their url, saved under
 * their key, and the effect adds its own url, saved under its id. Every file goes into the
 * template resource directory. Entries whose target file already exists are skipped. When nothing
 * remains, the listener gets onFinish(0) and no download starts.
 */
package com.tencent.codev_icreate.download

import com.tencent.codev_icreate.utils.Logger
import com.tencent.icreate.download.DownloadEntity
import com.tencent.icreate.download.DownloadManager
import com.tencent.icreate.download.IMultiDownloadListener
import com.tencent.icreate.render.ICreateKit
import com.tencent.icreate.render.model.EffectData
import com.tencent.icreate.render.model.LayerModel
import java.io.File

object RenderDownloadHelper {

    private fun generateDownloadInfoList(
        templateData: List<EffectData>
    ): MutableList<DownloadEntity> {
        // 1. 分组整理下载urls
        val downloadList: MutableList<DownloadEntity> = mutableListOf()

        if (templateData.isEmpty()) {
            return downloadList
        }
        templateData.forEach {
            val images = it.layers?.images
            generateUrlFromLayerData(images, downloadList)
            val texts = it.layers?.texts
            generateUrlFromLayerData(texts, downloadList)
            // 下载特效资源，以 id 作为文件名
            val zipUrl = it.id.toString()
            val downloadUrl = it.url.toString()
            if (zipUrl.isNotEmpty() && downloadUrl.isNotEmpty() && !isFileExists(zipUrl)) {
                val info = DownloadEntity(downloadUrl, zipUrl, ICreateKit.templateResDir)
                downloadList.add(info)
            }
        }

        return downloadList
    }

    /**
     * 从layer中获取下载信息生成list
     */
    private fun generateUrlFromLayerData(
        layerList: List<LayerModel>?,
        downloadList: MutableList<DownloadEntity>
    ) {
        if (layerList.isNullOrEmpty()) {
            return
        }
        layerList.forEach {
            val url = it.url
            // Layers without a url or key are skipped, as are those whose file is already present.
            if (url.isNullOrEmpty()) {
                return@forEach
            }
            val key = it.key
            if (key.isNullOrEmpty()) {
                return@forEach
            }
            if (isFileExists(key)) {
                return@forEach
            }

            val dir = ICreateKit.templateResDir
            val downloadInfo = DownloadEntity(url, key, dir)
            downloadList.add(downloadInfo)
        }
    }

    private fun isFileExists(key: String): Boolean {
        // Resolves key against the resource directory, so key "bg.png" checks
        // templateResDir/bg.png.
        val path = File(ICreateKit.templateResDir).resolve(key).path
        return File(path).exists()
    }

    /**
     * 处理模版资源下载逻辑
     */
    fun handleTemplateData(
        templateData: List<EffectData>?,
        listener: IMultiDownloadListener
    ) {
        // Cancelling first means a new call replaces any downloads still running from the previous
        // template.
        DownloadManager.cancelAll()
        // Exceptions thrown inside are only logged, so the listener may then receive no callback.
        try {
            // Parameters incorrect, result count is 0
            if (templateData.isNullOrEmpty()) {
                listener.onFinish(0)
                return
            }
            val downloadList = generateDownloadInfoList(templateData)
            if (downloadList.isEmpty()) {
                listener.onFinish(0)
                return
            }
            DownloadManager.downloadRes(downloadList, 0, listener)
        } catch (e: Exception) {
            Logger.e("handleTemplateData", "download res error")
        }
    }
}
