package com.tencent.icreate_bilibili

import android.app.Activity
import android.content.Intent

object BilibiliShare {

    /**
     * 哔哩哔哩授权: BiliBiliAuthActivity runs the OAuth flow (the Bilibili app, else its H5 page)
     * and reports the authorization code to [listener].
     */
    fun authBilibili(activity: Activity, listener: BilibiliToken.BilibiliCodeUpdateListener) {
        BilibiliToken.authListener = listener
        activity.startActivity(Intent(activity, BiliBiliAuthActivity::class.java))
    }
}
