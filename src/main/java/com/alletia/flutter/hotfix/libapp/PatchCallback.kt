/*
 * Callbacks for patch download progress, success with its info and message, or failure.
 */
package com.alletia.flutter.hotfix.libapp

interface PatchCallback {
    fun onProgress(progress: Int, total: Long)
    fun onSuccess(assets: AppSoPatchInfo, msg: String)
    fun onFailed(code: Int, msg: String)
}
