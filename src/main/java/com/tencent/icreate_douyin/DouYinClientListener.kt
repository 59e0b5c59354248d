/*
 * Callbacks for a share's outcome: success, failure with code and message, or cancellation.
 */
package com.tencent.icreate_douyin

interface DouYinClientListener {
    fun onSuccess()
    fun onFailed(errCode: Int, errMsg: String?)
    fun onCancel(msg: String?)
}
