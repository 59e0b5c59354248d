/*
 * Sends JSON POST and query-string GET calls through RequestClient's OkHttp client and turns each
 * reply into OnRequestListener callbacks. A POST may first refresh a token into mAuthToken through
 * postWithToken; postAfterTokenObtain then adds clientInfo, signs the serialized params and
 * enqueues the call. Every reply goes through handleResult, which converts the data field to the
 * type getTType reads from the listener. Call init before posting, since authEntity and clientInfo
 * come from the interface it stores.
 */
package com.tencent.icreate_network

import android.util.Log
import com.tencent.icreate_network.auth.AuthHandler
import com.tencent.icreate_network.download.RequestClient
import com.tencent.icreate_network.entity.AuthEntity
import com.tencent.icreate_network.entity.CommonData
import com.tencent.icreate_network.utils.HashUtils
import com.tencent.icreate_network.utils.ParmaHelper
import com.tencent.videocut.utils.GsonUtils
import com.tencent.videocut.utils.TimeUtils
import com.tencent.videocut.utils.thread.ThreadUtils
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.security.NoSuchAlgorithmException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

object RequestHelper {

    private var iInitInterface: IInitInterface? = null
    /**
     * Written only by a successful refresh in postWithToken and read by publicApiComm, so requests
     * that skip the refresh sign with the last stored token.
     */
    private var mAuthToken: String = ""
    private var authEntity: AuthEntity = AuthEntity()

    fun init(iInitInterface: IInitInterface? = null) {
        this.iInitInterface = iInitInterface
        // A null interface or a null authInfo leaves the previous authEntity in place.
        iInitInterface?.let {
            it.authInfo()?.let {
                authEntity = it
            }
        }
    }

    fun useDev(useDev: Boolean) {
        RequestHost.useDev(useDev)
    }

    fun <T> post(
        path: String,
        params: MutableMap<String, Any> = mutableMapOf(),
        header: MutableMap<String, String> = mutableMapOf(),
        listener: OnRequestListener<T>,
        isComm: Boolean = false,
        success: ((message: String) -> Unit)? = null,
    ) {
        // When AuthHandler.needAuth says so, a fresh token is fetched before sending; otherwise
        // the request goes out at once with the current mAuthToken.
        if (AuthHandler.needAuth(isComm, authEntity)) {
            postWithToken(path, params, header, listener, success)
        } else {
            postAfterTokenObtain(path, params, header, listener, success)
        }
    }

    /**
     * post 请求，结果以回调返回
     * T 需要 reified，getTType 才能从匿名监听器上读出实际类型
     */
    inline fun <reified T> post(
        path: String,
        params: MutableMap<String, Any> = mutableMapOf(),
        header: MutableMap<String, String> = mutableMapOf(),
        isComm: Boolean = false,
        noinline onFailure: (code: Int, msg: String?) -> Unit,
        noinline onSuccess: (T) -> Unit,
    ) {
        post(path, params, header, object : OnRequestListener<T> {
            override fun onFailure(code: Int, msg: String?) {
                onFailure.invoke(code, msg)
            }

            override fun onSuccess(data: CommonData?, result: T?) {
                onSuccess.invoke(result as T)
            }
        }, isComm)
    }

    private fun addCommonParam(
        map: MutableMap<String, Any>,
    ) {
        // Writes into the caller's map, so clientInfo becomes part of both the JSON body and the
        // hash that gets signed.
        val clientInfos = iInitInterface?.clientInfo() ?: mapOf()
        val clientInfo = clientInfos as Map<String, Any>
        map["clientInfo"] = clientInfo
    }

    private fun getPathPre(): String {
        return RequestHost.getHost()
    }

    private fun <T> request(
        listener: OnRequestListener<T>,
        success: ((message: String) -> Unit)? = null,
        buildRequest: () -> Request,
    ) {
        // buildRequest runs synchronously before enqueue, so errors while building the Request
        // reach the caller, where postAfterTokenObtain's try reports them.
        val call = RequestClient.getClient().newCall(buildRequest())
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Transport failures use code -1; any HTTP response, whatever its status, is
                // passed on as a body string.
                listener.onFailure(-1, e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                handleResult(response.body()?.string(), listener, success)
            }
        })
    }

    /**
     * get 请求
     *
     * @param path 请求地址
     * @param params 请求参数
     * @param header Header信息
     * @param listener 请求回调
     */
    fun <T> get(
        path: String,
        params: MutableMap<String, Any> = mutableMapOf(),
        header: MutableMap<String, String> = mutableMapOf(),
        listener: OnRequestListener<T>,
    ) {
        // GET sends params only in the query string, with no clientInfo, token or signature.
        val url = ParmaHelper.appendParams(getPathPre() + path, params)
        val builder = Headers.Builder()
        header.map { builder.add(it.key, it.value) }
        val headers = builder.build()
        request(listener) {
            Request.Builder().get().headers(headers)
                .url(url).build()
        }
    }


    private fun <T> postWithToken(
        path: String,
        params: MutableMap<String, Any> = mutableMapOf(),
        header: MutableMap<String, String> = mutableMapOf(),
        listener: OnRequestListener<T>,
        success: ((message: String) -> Unit)? = null,
    ) {
        // On success the token is stored before postAfterTokenObtain reads it for signing; on
        // failure the listener gets -1 with the auth error text.
        AuthHandler.obtainRefreshToken(authEntity,
            {
                mAuthToken = it
                postAfterTokenObtain(path, params, header, listener, success)
            }, {
                listener.onFailure(-1, it)
                Log.d(TAG, it)
            })
    }

    /**
     * post 请求
     *
     * @param path 请求地址
     * @param params 请求参数
     * @param header Header信息
     * @param listener 请求回调
     */
    internal fun <T> postAfterTokenObtain(
        path: String,
        params: MutableMap<String, Any> = mutableMapOf(),
        header: MutableMap<String, String> = mutableMapOf(),
        listener: OnRequestListener<T>,
        success: ((message: String) -> Unit)? = null,
    ) {
        try {
            // Must run before publicApiComm so the signature covers the same params, clientInfo
            // included, that become the body.
            addCommonParam(params)
            val url = publicApiComm(getPathPre() + path, params)
            val jsonStr = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                GsonUtils.obj2Json(params) ?: ""
            )

            val builder = Headers.Builder()
            header.map { builder.add(it.key, it.value) }
            val headers = builder.build()

            request(listener, success) {
                Request.Builder()
                    .post(jsonStr).headers(headers)
                    .url(url).build()
            }

        } catch (e: Exception) {
            // Errors from signing or building the request end here as code -1; failures after
            // enqueue arrive through request's callback instead.
            Log.e(TAG, e.message ?: "request error")
            listener.onFailure(-1, e.message)
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun publicApiComm(
        url: String,
        params: MutableMap<String, Any>,
    ): String {
        // The signature ties the stored token, this timestamp and an MD5 of the params JSON
        // together, and createParams puts the same timestamp into the query string.
        val timestamp = TimeUtils.msToS(System.currentTimeMillis())
        val signature =
            authEntity.encrypt(mAuthToken, timestamp, HashUtils.md5(GsonUtils.obj2Json(params) ?: ""))
        val param = authEntity.createParams(timestamp, signature)
        return ParmaHelper.appendParams(url, param)
    }

    /**
     * Returns the first type argument of the listener class's first generic interface, so an
     * anonymous object : OnRequestListener<User> gives User. A class with no interface yields
     * null, and a first interface without type arguments makes the cast throw, which handleResult
     * reports as onFailure.
     */
    internal fun getTType(listener: Class<out Any>): Type? {
        val interfaces = listener.genericInterfaces
        listener.interfaces
        return if (interfaces.isNotEmpty()) {
            val actualTypeArguments =
                (interfaces[0] as ParameterizedType).actualTypeArguments
            actualTypeArguments[0]
        } else null
    }

    /**
     * 原始的data数据 保留下来给给上层调用
     */
    internal fun originalDataStr(responseBody: String?): String {
        // Parses the whole reply as a map and serializes only its data entry, keeping the server's
        // JSON shape rather than the converted T.
        val json = GsonUtils.json2Map(responseBody)
        return GsonUtils.obj2Json(json["data"]) ?: ""
    }

    internal fun <T> handleResult(
        responseBody: String?,
        commonListener: OnRequestListener<T>,
        iSuccess: ((message: String) -> Unit)? = null,
    ) {
        ThreadUtils.runInMainThread(Runnable {
            try {
                val result = GsonUtils.json2Obj(responseBody, CommonData::class.java)
                // The data value is written back to JSON and read again with the type from
                // getTType.
                val data = GsonUtils.toJsonTree(result?.data).toString()
                // data是T类型 但是这里无法直接转成T
                val resultT = GsonUtils.json2Obj<T>(data, getTType(commonListener.javaClass))
                // 回调原始的data字符串 (only for a reply that succeeded)
                if (result?.status == 0) iSuccess?.invoke(originalDataStr(responseBody))
                // onSuccess fires for any parsed reply, including a non-zero status, so listeners
                // must check data.status themselves.
                if (result == null) {
                    commonListener.onFailure(-1, "error results")
                } else {
                    commonListener.onSuccess(result, resultT)
                }
            } catch (e: Exception) {
                // This also catches exceptions thrown by the listener's own onSuccess and reports
                // them as code -1.
                commonListener.onFailure(-1, "handleResult error:$e")
            }
        })
    }

    const val TAG = "RequestHelper"
}
