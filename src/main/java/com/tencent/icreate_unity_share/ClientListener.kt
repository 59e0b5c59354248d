/*
 * Receives one share outcome: success, failure with code and message, or cancellation.
 */
package com.tencent.icreate_unity_share

interface ClientListener {
    fun onSuccess()

    fun onFailed(errCode: Int, errMsg: String?)

    fun onCancel(errMsg: String?)
}
