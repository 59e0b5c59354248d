/*
 * Receives download progress, the assembled assets, or a failure code and message.
 */
package com.alletia.flutter.engine

interface AssetsLoadCallback {
    fun onProgress(progress: Int, total: Int)
    fun onSuccess(assets: AssetsInfo)
    fun onFailed(code: Int, msg: String)
}
