package com.tencent.icreate_bilibili

/**
 * Holds the listener of the authorization under way, which BiliBiliAuthActivity tells the code (or
 * the failure) when the OAuth flow ends.
 */
object BilibiliToken {
    var authListener: BilibiliCodeUpdateListener? = null

    interface BilibiliCodeUpdateListener {
        fun onCodeUpdate(authCode: String)

        fun onFailed(errCode: Int, msg: String)
    }
}
