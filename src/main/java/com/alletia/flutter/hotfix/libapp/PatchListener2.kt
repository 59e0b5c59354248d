/*
 * Receives a patch download's success with patch info, its progress, or its failure.
 */
package com.alletia.flutter.hotfix.libapp

interface PatchListener2 {
    fun onSuccess(patchInfo: AppSoPatchInfo, msg: String)
    fun onProgress(progress: Int, total: Long)
    fun onFailed(code: Int, msg: String)
}
