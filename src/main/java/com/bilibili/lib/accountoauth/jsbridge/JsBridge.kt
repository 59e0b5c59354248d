/*
 * Receives JSON messages from the web page through postMessage, routes them by method name to
 * native handlers, and answers by running a JavaScript callback in the page. postMessage parses
 * each message, and invokeNative handles the two global names itself and passes the rest to
 * dispatchMethod. Each handler replies with callbackToJs. The authorize handler stores the page's
 * code in OAuthSession, notifies the host app and closes the activity. Each step first checks that
 * the bound activity is not destroyed, and work that touches the WebView or the activity is posted
 * to the main thread.
 */
package com.bilibili.lib.accountoauth.jsbridge

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.annotation.RequiresApi
import com.bilibili.lib.accountoauth.OAuthSession
import com.bilibili.lib.accountoauth.OauthWebActivity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JsBridge {
    private val logTag = "JsBridgeDispatcher"
    private val errorCodeKey = "error_code"
    private val errorMsgKey = "error_msg"
    /**
     * The one error code used for every failure in postMessage, whatever its cause.
     */
    private val notFoundCode = 404
    private val importMethod = "global.import"
    private val getAllSupportMethod = "global.getAllSupport"
    private val authorizeCodeMethod = "authorizeCode"
    private val closeBrowserMethod = "closeBrowser"
    private var webView: WebView? = null
    private var activity: Activity? = null

    constructor() {}
    constructor(webView: WebView?, activity: Activity?) {
        this.webView = webView
        this.activity = activity
    }

    private val getContainerInfoMethod = "getContainerInfo"

    private fun getApkSignature(packageName: String): String? {
        return OAuthSession.getApkSignature(activity, packageName)
    }

    /**
     * Adds the javascript: prefix only if it is absent, and callbackToJs scripts already carry it.
     * Uses evaluateJavascript from API 19 and loadUrl below that, and logs errors instead of
     * throwing them.
     */
    private fun evaluateJavascript(
        script: String,
        callback: ValueCallback<String?>?,
    ) {
        var script = script
        if (!script.startsWith("javascript")) {
            script = "javascript:$script"
        }
        try {
            if (Build.VERSION.SDK_INT >= 19) {
                webView?.evaluateJavascript(script, callback)
            } else {
                webView?.loadUrl(script)
            }
        } catch (e: Exception) {
            Log.e("JsBridgeContextV2", "evaluateJavascript error", e)
        }
    }

    @RequiresApi(api = 19)
    @Throws(JSONException::class)
    private fun handleAuthorizeCode(
        data: JSONObject?,
        callbackId: String?,
    ) {
        if (activity != null && activity!!.isDestroyed) {
            Log.e(logTag, "web container has been destroyed")
            return
        }
        Log.i(logTag, "authorizeCode: $data")
        if (data == null) {
            return
        }
        // getString throws JSONException when code is missing, and postMessage turns that into an
        // error reply while the activity stays open.
        val code = data.getString("code")
        // Set before notifyCallback, because the posted callback reads the code when it runs.
        OAuthSession.code = code
        OAuthSession.notifyCallback("oauth success by web")

        try {
            when (activity) {
                is OauthWebActivity -> {
                    val activity = (this.activity as OauthWebActivity)
                    // RESULT_OK makes OAuthManager.onActivityResult ignore this request, so the
                    // app hears of the success only once.
                    activity.setResult(Activity.RESULT_OK)
                    Log.d(logTag, "OauthWebActivity RESULT_OK")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (callbackId != null) {
            callbackToJs(callbackId, "OK")
        }

        // Finish is posted to the main thread, because JavaScript interface calls arrive on a
        // WebView background thread.
        Handler(Looper.getMainLooper()).post {
            activity?.finish()
        }
    }

    /**
     * 分发命令
     *
     * @param methodName 函数名
     * @param data       数据
     * @param callbackId 回调id
     */
    @RequiresApi(api = 19)
    @Throws(JSONException::class)
    private fun dispatchMethod(
        methodName: String,
        data: JSONObject?,
        callbackId: String?,
    ) {
        if (activity != null && activity!!.isDestroyed) {
            Log.e(logTag, "web container has been destroyed")
            return
        }
        // Matching uses only the part after the first dot, so any namespace reaches the same
        // handler: "auth.authorizeCode" and "global.authorizeCode" both land here. Unknown methods
        // still get "OK".
        if (methodName == authorizeCodeMethod) {
            handleAuthorizeCode(data, callbackId)
        } else if (methodName == closeBrowserMethod) {
            handleCloseBrowser(data, callbackId)
        } else if (methodName == getContainerInfoMethod) {
            handleGetContainerInfo(data, callbackId)
        } else {
            if (callbackId != null) {
                callbackToJs(callbackId, "OK")
            }
        }
    }

    /**
     * Names advertised for global.getAllSupport; dispatch ignores their prefixes.
     */
    private fun getSupportedMethods(): Array<String> {
        return arrayOf(
            importMethod,
            getAllSupportMethod,
            "auth.$authorizeCodeMethod",
            "global.$closeBrowserMethod",
            "global.$getContainerInfoMethod")
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private fun handleCloseBrowser(
        data: JSONObject?,
        callbackId: String?,
    ) {
        if (activity != null && activity!!.isDestroyed) {
            Log.e(logTag, "web container has been destroyed")
            return
        }
        Log.i(logTag, "closeBrowser: $data")
        if (!TextUtils.isEmpty(callbackId)) {
            callbackToJs(callbackId!!)
        }

        Handler(Looper.getMainLooper()).post {
            activity?.finish()
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private fun handleGetContainerInfo(
        data: JSONObject?,
        callbackId: String?,
    ) {
        if (activity != null && activity!!.isDestroyed) {
            Log.e(logTag, "web container has been destroyed")
            return
        }
        Log.i(logTag, "getContainerInfo: $data")
        if (!TextUtils.isEmpty(callbackId)) {
            val containerInfo = JSONObject()
            containerInfo.put("platform", "android")
            val packageName = OAuthSession.packageName
            containerInfo.put("package", packageName)
            // org.json drops a key whose value is null, so a missing signature leaves the key out
            // entirely.
            containerInfo.put("signature", getApkSignature(packageName))
            callbackToJs(callbackId!!, containerInfo)
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Throws(Exception::class)
    fun invokeNative(
        fullMethodName: String,
        data: JSONObject?,
        callbackId: String?,
    ) {
        Log.i(logTag, "invokeNative: $fullMethodName")
        if (activity != null && activity!!.isDestroyed) {
            Log.e(logTag, "web container has been destroyed")
            return
        }
        // Splits at the first dot: "auth.authorizeCode" has the dot at index 4, giving
        // "authorizeCode". A name with no dot, or one ending in a dot, throws.
        val index = fullMethodName.indexOf(".")
        if (index == -1 || index == fullMethodName.length - 1) {
            throw Exception("Invalid method format: $fullMethodName")
        }
        val methodName = fullMethodName.substring(index + 1)
        // The two global names are matched whole, before the suffix dispatch.
        if (fullMethodName == importMethod) {
            callbackToJs(callbackId, "import namespace success")
        } else if (fullMethodName == getAllSupportMethod) {
            if (!TextUtils.isEmpty(callbackId)) {
                callbackToJs(callbackId!!, JSONArray(getSupportedMethods().asList()))
            }
        } else {
            dispatchMethod(methodName, data, callbackId)
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    fun callbackToJs(vararg objects: Any?) {
        if (activity == null || activity!!.isDestroyed) {
            return
        }
        val builder = StringBuilder()
        builder.append("javascript:")
            .append("try{")
            .append("window.biliInject.biliCallbackReceived")
            .append('(')
        for (`object` in objects) {
            if (`object` == null) {
                continue
            }
            val isJson = `object` is JSONObject || `object` is JSONArray
            if (isJson) {
                builder.append(`object`.toString())
            } else {
                builder.append(JSONObject.quote(`object`.toString()))
            }
            builder.append(',')
        }
        // Removes the comma after the last argument.
        builder.deleteCharAt(builder.length - 1)
        builder.append(");").append("}catch(error){")
            .append("console.error('").append("biliInject").append(":'+error.message);")
            .append("}")

        val script = builder.toString()
        // Posted because WebView calls must run on the main thread.
        Handler(Looper.getMainLooper()).post { evaluateJavascript(script, null) }
    }

    @JavascriptInterface
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Throws(JSONException::class)
    fun postMessage(args: String?): String? {
        if (activity == null || activity!!.isDestroyed) {
            Log.e(logTag, "web container has been destroyed")
            return null
        }
        var callbackId: String? = null
        var resultObject: JSONObject? = null
        try {
            if (TextUtils.isEmpty(args)) {
                throw Exception("Invalid input format, args is empty")
            }
            val rootObject = JSONObject(args!!)
            val methodName = rootObject.getString("method")
            if (TextUtils.isEmpty(methodName) || !methodName.contains(".")) {
                throw Exception("Invalid method format, methodName is empty or not contains .")
            }
            // getJSONObject throws when data is missing and getString throws when callbackId is
            // missing, so both cases become errors with no callback ID to reply to.
            val data = rootObject.getJSONObject("data")
            callbackId = data?.getString("callbackId")
            invokeNative(methodName, data, callbackId)
        } catch (e: Exception) {
            resultObject = JSONObject()
            resultObject.put(errorCodeKey, notFoundCode)
            resultObject.put(errorMsgKey, e.message)
            Log.e(logTag, e.message, e)
        }
        if (!TextUtils.isEmpty(callbackId) && resultObject != null) {
            callbackToJs(callbackId, "ok", resultObject)
        }
        return resultObject?.toString()
    }
}
