/*
 * Runs one authorization attempt for a host Activity. The constructor fills the shared
 * OAuthSession with a new session ID, the client ID and the package name. startOauth then opens
 * the installed client through a URI scheme, or opens OauthWebActivity when no app handles that
 * scheme. The host must forward its onActivityResult here, and this class turns an app success, or
 * an app or web cancellation, into a code and message for OAuthSession.notifyCallback. A web
 * success never passes through here, because the JavaScript bridge reports it directly.
 */
package com.bilibili.lib.accountoauth

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.Keep
import com.bilibili.lib.accountoauth.util.CryptoHelper

/**
 * 第三方授权管理类
 * oauth 流程过程：
 *
 * 通过 Schema 进行判断是否已安装客户端，若安装了则直接调起客户端，然后在客户端内鉴权授权后回到第三方应用，并带上验证码（code）；
 * 若没有安装客户端，则跳转到 H5 授权页面进行授权；
 *
 * @param context Activity
 * @param clientId 第三方应用 ID
 * @param packageName 包名
 */
@Keep
class OAuthManager(private var context: Activity, clientId: String, packageName: String) {

    /**
     * Main-thread handler that holds the delayed task posted by startOauth, so that the web
     * fallback can cancel it.
     */
    private val handler: Handler
    private val enableAppOauthRunnable: Runnable

    companion object {
        private const val REQUEST_CODE_APP = 101
        private const val REQUEST_CODE_H5 = 102

        /**
         * Gates app cancellations in onActivityResult; startOauth clears it, and the fallback
         * branch keeps it false.
         */
        internal var enableAppOauth = false

        /**
         * Set only after the web page is launched, so a web cancellation is reported only on the
         * fallback path.
         */
        private var enableWebOauth = false
        const val EXTRA_CLIENT_ID = "clientId"
        private const val EXTRA_SESSION_ID = "sessionId"
        private const val EXTRA_PACKAGE_NAME = "packageName"
        private const val EXTRA_SIGNATURE = "signature"

        private const val SCHEMA = "bilibili.oauth://main"
        private const val RANDOM_LIMIT = 1000000000
        private const val TAG = "OAuthManager"
    }


    /**
     * Each new OAuthManager overwrites the shared session fields, so the newest instance sets the
     * IDs that startOauth sends.
     */
    init {
        OAuthSession.sessionId = generateSessionID()
        OAuthSession.clientId = clientId
        OAuthSession.packageName = packageName
        Log.d(TAG, "session id is: ${OAuthSession.sessionId}")
        Log.d(TAG, "client id is: $clientId package name is: $packageName")

        handler = Handler(Looper.getMainLooper())
        enableAppOauthRunnable = EnableAppOauthTask.INSTANCE
    }

    /**
     * Hashes the current time in milliseconds joined with a random number below 10^9, then appends
     * the check value from getStringMod.
     */
    private fun generateSessionID(): String {
        val random = CryptoHelper.HashUtils2.nextRandom(RANDOM_LIMIT).toString()
        val plaintext = (System.currentTimeMillis().toString()) + random
        val sessionID = CryptoHelper.HashUtils2.hash(plaintext)
        val mod = getStringMod(sessionID)
        return sessionID + mod.toString()
    }

    /**
     * Sums only digits 1 to 9, since letters and '0' fall outside the range, and returns 10 minus
     * the last digit of that sum. For a sum of 23 it returns 7, while a sum ending in 0 returns 10
     * and appends two characters.
     */
    private fun getStringMod(input: String): Int {
        var sum = 0
        input.toCharArray().forEach {
            val i = it - '0'
            if (i in 1..9) {
                sum += i
            }
        }
        return 10 - sum % 10
    }

    /**
     * 通过 H5 进行授权。
     */
    private fun oauthByWeb() {
        Log.e("oauth", "oauthByWeb")
        val intent = Intent(context, OauthWebActivity::class.java)
        context.startActivityForResult(intent, REQUEST_CODE_H5)
    }

    /**
     * Clears the callback and both IDs but keeps packageName, code and the cached signature, so a
     * later startOauth on this manager sends empty IDs.
     */
    fun finish() {
        OAuthSession.reset()
    }

    /**
     * 接受到 App 返回的 code 后，回调 [IOauthCallback.onGetCode] 给第三方。
     *
     * @param requestCode Int
     * @param resultCode Int
     * @param data Intent?
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Stays empty only on the early return, which skips the notification.
        var msg = ""
        // A result with no Intent, or no "code" extra, becomes an empty code.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_APP) {
            OAuthSession.code =
                data?.getStringExtra("code") ?: ""
            msg = "oauth success by app"
        } else if (enableAppOauth && requestCode == REQUEST_CODE_APP && resultCode == Activity.RESULT_CANCELED) {
            Log.e(TAG, "onActivityResult CANCELED by app")
            OAuthSession.code = ""
            msg = "oauth cancel by app"
        } else if (enableWebOauth && requestCode == REQUEST_CODE_H5 && resultCode == Activity.RESULT_CANCELED) {
            Log.e(TAG, "onActivityResult CANCELED by web")
            OAuthSession.code = ""
            msg = "oauth cancel by web"
        } else {
            return;
        }
        // Posted to the main thread, so the callback sees the code set above.
        OAuthSession.notifyCallback(msg)
    }



    /**
     * 给第三方提供回调
     */
    fun setOAuthCallback(callback: IOauthCallback) {
        OAuthSession.callback = callback
    }

    /**
     * 开始执行授权的接口
     *
     * 流程：通过 Schema 判断是否安装了客户端，若安装了则直接调起客户端直接跳转到快速授权页面
     * 若没有安装客户端，则通过跳转 H5 页面进行授权
     *
     * 调起客户端时传递的参数：clientId, sessionId(每次授权前随机生成), packageName(当前应用的包名), signature(当前应用的签名)
     */
    fun startOauth() {
        Log.e("oauth", "startOauth")
        // Both flags start false, so a stale result from an earlier attempt is not reported as a
        // cancellation.
        enableAppOauth = false
        enableWebOauth = false
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(SCHEMA)
        )
        intent.putExtra(EXTRA_CLIENT_ID, OAuthSession.clientId)
        intent.putExtra(EXTRA_SESSION_ID, OAuthSession.sessionId)
        intent.putExtra(EXTRA_PACKAGE_NAME, OAuthSession.packageName)
        // The signature is computed once per process and cached in OAuthSession, so later calls
        // reuse it even for another package name.
        intent.putExtra(
            EXTRA_SIGNATURE,
            OAuthSession.getApkSignature(context, OAuthSession.packageName)
        )
        try {
            // Posted before the launch, so it stays pending during the app handoff; the catch
            // removes it when no app answers the scheme.
            handler.postDelayed(
                enableAppOauthRunnable,
                1000
            )
            context.startActivityForResult(
                intent,
                REQUEST_CODE_APP
            )
        } catch (e: ActivityNotFoundException) {
            Log.e("oauth", "startOauth ActivityNotFoundException:::" + e.message)
            Log.w(TAG, "vidstream app not found")
            // Clears every pending message on this handler, and in this class that is only the
            // delayed task.
            handler.removeCallbacksAndMessages(null)
            enableAppOauth = false
            // The page returns through REQUEST_CODE_H5, and the flag is set right after launch,
            // before that result can be delivered.
            oauthByWeb()
            enableWebOauth = true
        }
    }

    @Keep
    interface IOauthCallback {
        /**
         * 授权结果回调。
         *
         * @param code 授权过程中产生的验证码，取消时为空。
         * @param oauthFrom 授权结果说明（由客户端还是 H5，成功还是取消）。
         */
        fun onGetCode(code: String, oauthFrom: String)
    }
}
