/*
 * Receives a share's outcome: success, failure with a code, or cancellation.
 */
package com.tencent.icreate_xhs

interface XhsClientListener {
    fun onSuccess(data: String?)
    fun onFailed(errorCode: Int, errorMessage: String?)
    fun onCancel(errorMessage: String?)
}
