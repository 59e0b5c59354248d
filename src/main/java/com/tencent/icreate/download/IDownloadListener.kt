/*
 * Callbacks for one download; each has an empty default, so implementers override only those they
 * need.
 */
package com.tencent.icreate.download

interface IDownloadListener {
    fun onProgress(progress: Float) {}

    fun onSuccess(isSuccess: Boolean, contentLength: Long?, fileName: String?) {}

    fun onFailure(message: String?, throwable: Throwable?) {}

    fun onFinish() {}
}
