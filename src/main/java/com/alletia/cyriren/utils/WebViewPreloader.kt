/*
 * Constructs one throwaway WebView and logs how many milliseconds that took. Constructing it loads
 * the WebView implementation into the process. Devices of one brand are skipped.
 */
package com.alletia.cyriren.utils

import android.content.Context
import android.os.Build
import android.util.Log
import android.webkit.WebView
import com.alletia.common.log.AppLog

object WebViewPreloader {

    fun init(context: Context) {
        // The brand match is exact and case-sensitive.
        if (Build.BRAND != "nubia") {
            createWebView(context)
        } else {
            AppLog.warn("CyrirenUtil", "nubia sys bug, disable init")
        }
    }

    private fun createWebView(context: Context) {
        var t: Long = 0L
        try {
            t = System.currentTimeMillis()
            // The instance is not kept; only constructing it matters. A failure is logged and not
            // rethrown.
            val webView = WebView(context)
            AppLog.info(
                    "CyrirenUtil",
                    "onCreate webView=" + webView + " takes:" + (System.currentTimeMillis() - t)
            )
        } catch (tr: Throwable) {
            Log.e("CyrirenUtil", "onCreate createWebView e=$tr")
        }
    }
}
