/*
 * Callback contract for the outcome of a TapTap share: success, cancellation with a message, or
 * failure with a code.
 */
package com.tencent.icreate_taptap

interface TapTapClientListener {

    fun onSuccess()

    fun onCancel(message: String?)

    fun onFailed(errorCode: Int, message: String?)
}
