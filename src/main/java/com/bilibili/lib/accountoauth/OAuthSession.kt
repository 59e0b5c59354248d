/*
 * Holds process-wide authorization state that OAuthManager, OauthWebActivity and JsBridge share,
 * and delivers results on the main thread. Writers must set code before calling notifyCallback,
 * because CodeCallbackRunnable reads code and callback only when it runs. A reset between the post
 * and the run leaves no callback to call.
 */
package com.bilibili.lib.accountoauth

import android.app.Activity
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bilibili.lib.accountoauth.util.CryptoHelper

object OAuthSession {
    var callback: OAuthManager.IOauthCallback? = null
    var clientId: String = ""
    var packageName: String = ""
    var sessionId: String = ""
    var code: String = ""
    /**
     * MD5 of the first signing certificate, cached after the first success and then returned for
     * any package name.
     */
    private var signature: String? = null


    /**
     * 在主线程异步通知授权结果
     */
    fun notifyCallback(message: String) {
        // A new main-looper Handler on each call lets callers on other threads, such as the
        // JavaScript bridge, report results on the main thread.
        Handler(Looper.getMainLooper()).post(CodeCallbackRunnable(message))
    }

    /**
     * 释放资源
     *
     */
    fun reset() {
        callback = null
        sessionId = ""
        clientId = ""
    }

    /**
     * @param context
     * @param packageName 包名
     *
     * 返回签名
     *
     * @return apk 签名
     */
    @JvmStatic
    fun getApkSignature(context: Activity?, packageName: String): String? {
        if (signature != null) return signature
        // A null context yields null unless a signature is already cached.
        context ?: return null
        var sigs: Array<Signature>?
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val packageInfo =
                    context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val signingInfo = packageInfo.signingInfo
                // With several signers the contents signers are used, otherwise the certificate
                // history; either way only sigs[0] is hashed.
                sigs = if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners
                } else {
                    signingInfo.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION")
                val packageInfo = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                sigs = packageInfo.signatures
            }
            // A missing or empty array returns null without caching, so the next call queries the
            // package manager again.
            if (sigs != null && sigs.isNotEmpty()) {
                val md5 = CryptoHelper.HashUtils2.md5(sigs[0].toByteArray())
                signature = md5
                Log.d("oauth", "signatures apk md5 = $md5")
                Log.i("oauth", "signatures apk = ${md5?.isNotBlank()}")
                return md5
            }
            return null

        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("oauth", "signatures apk error " + e.message)
            e.printStackTrace()
        }
        // Reached only for an unknown package, again without caching.
        return null
    }
}
