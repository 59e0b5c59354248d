package com.tencent.icreate_kuaishou

/**
 * Result callback for kuaiShouLogin; onSuccess receives the authorization code.
 */
interface KSLoginListener {
    fun onCancel()
    fun onSuccess(code: String)
    fun onFailed(errState: String?, errCode: Int, errMsg: String?)
}
