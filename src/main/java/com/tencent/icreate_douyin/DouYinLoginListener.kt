/*
 * Callbacks for the authorization result; douYinAuthorize stores the listener and getLoginListener
 * returns it.
 */
package com.tencent.icreate_douyin

interface DouYinLoginListener {
    fun onCancel()
    fun onSuccess(authCode: String)
    fun onFailed(code: String?, errorCode: Int, errorMsg: String?)
}
