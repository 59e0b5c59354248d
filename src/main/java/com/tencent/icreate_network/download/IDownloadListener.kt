/*
 * Callbacks for a single download, with empty default bodies so implementers override only the
 * events they need.
 */
package com.tencent.icreate_network.download

interface IDownloadListener {

    fun onProgress(progress: Float) {

    }

    fun onSuccess(hasFail: Boolean, type: Long?, url: String?) {

    }

    fun onFailure(why: String?, throwable: Throwable?) {

    }

    fun onFinish() {

    }
}
