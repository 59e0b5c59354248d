package com.bilibili.lib.accountoauth

/**
 * Posted a second after the client app was started: from then on, the app's cancel counts as an
 * answer (OAuthManager.onActivityResult reports it).
 */
enum class EnableAppOauthTask : Runnable {
    INSTANCE;

    override fun run() {
        OAuthManager.enableAppOauth = true
    }
}
