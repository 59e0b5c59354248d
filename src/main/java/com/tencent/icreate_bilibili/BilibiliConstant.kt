package com.tencent.icreate_bilibili

/**
 * The client key that the Bilibili OAuth flow identifies this app with (BiliBiliAuthActivity reads
 * it as the client id). Set it before an authorization starts.
 */
object BilibiliConstant {
    var clientId = ""
        private set

    fun setClientKey(key: String) {
        clientId = key
    }
}
