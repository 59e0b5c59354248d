/*
 * Callbacks for a batch download: averaged progress, each failed entity, and the final success
 * count.
 */
package com.tencent.icreate.download

interface IMultiDownloadListener {

    fun onProgress(progress: Float)

    fun onFailure(downloadInfo: DownloadEntity, msg: String?, cause: Throwable?)

    fun onFinish(successCount: Int)

    fun onCancel()
}
