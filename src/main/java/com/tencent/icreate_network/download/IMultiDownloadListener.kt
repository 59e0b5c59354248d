/*
 * Callbacks for a batch download: progress, cancellation, and completion reporting a count.
 */
package com.tencent.icreate_network.download

interface IMultiDownloadListener {

    fun onProgress(progress: Float)

    fun onCancel()

    fun onFinish(count: Int)
}
