/*
 * Wraps the Kwai auth SDK. init must run once with the Application before kuaiShouLogin.
 * kuaiShouLogin builds an auth request from the state and scopes and passes the SDK's success,
 * failure and cancel on to a KSLoginListener.
 */
package com.tencent.icreate_kuaishou

import android.app.Activity
import android.app.Application
import com.kwai.auth.ILoginListener
import com.kwai.auth.InternalResponse
import com.kwai.auth.KwaiAuthAPI
import com.kwai.auth.KwaiAuthRequest

object KuaiShouShare {

    fun init(application: Application) {
        KwaiAuthAPI.init(application)
    }

    /**
     * 快手授权: the Kuaishou app, or Kuaishou Nebula, grants the scopes and hands back a code.
     */
    fun kuaiShouLogin(activity: Activity, state: String, scope: List<String>?, listener: KSLoginListener) {
        // Scopes are sent comma-joined, so ["a","b"] becomes "a,b"; a null list passes null.
        val request = KwaiAuthRequest.Builder()
            .setState(state)
            .setScope(scope?.joinToString(","))
            .setPlatformArray(arrayOf("kwai_app", "nebula_app"))
            .build()
        KwaiAuthAPI.getInstance().sendRequest(activity, request, object : ILoginListener {
            // Only the code from the response is passed on.
            override fun onSuccess(response: InternalResponse) = listener.onSuccess(response.code)

            override fun onFailed(state: String?, errCode: Int, errMsg: String?) = listener.onFailed(state, errCode, errMsg)

            override fun onCancel() = listener.onCancel()
        })
    }
}
