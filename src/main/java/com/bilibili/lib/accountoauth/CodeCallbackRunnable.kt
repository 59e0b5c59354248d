/*
 * Reports the session code, read only when this runs, to any registered callback.
 */
package com.bilibili.lib.accountoauth

internal class CodeCallbackRunnable(private val message: String) : Runnable {
    override fun run() {
        OAuthSession.callback?.onGetCode(
            OAuthSession.code,
            message
        )
    }
}
