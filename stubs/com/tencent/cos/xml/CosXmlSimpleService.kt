// Stand-in for the COS SDK (cloud object storage): objects are PUT to and checked with HEAD at
// https://<bucket>.cos.<region>.myqcloud.com/<key>, signed with the provider's credentials (the key
// id and key time, and the session token when there is one). A backend on this machine (system
// property "cyriren.backend"), when one is set, stands in for the storage host.
package com.tencent.cos.xml

import android.content.Context
import com.tencent.cos.xml.exception.CosXmlClientException
import com.tencent.cos.xml.exception.CosXmlServiceException
import com.tencent.cos.xml.listener.CosXmlResultListener
import com.tencent.cos.xml.model.CosXmlRequest
import com.tencent.cos.xml.model.CosXmlResult
import com.tencent.cos.xml.model.`object`.HeadObjectRequest
import com.tencent.cos.xml.model.`object`.HeadObjectResult
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider
import com.tencent.qcloud.core.auth.SessionQCloudCredentials
import java.io.IOException
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class CosXmlServiceConfig private constructor(val region: String, val https: Boolean) {
    class Builder {
        private var region = ""
        private var https = true

        fun setRegion(region: String) = apply { this.region = region }
        fun isHttps(https: Boolean) = apply { this.https = https }
        fun builder() = CosXmlServiceConfig(region, https)
    }
}

class CosXmlSimpleService(context: Context, private val config: CosXmlServiceConfig, private val credentials: BasicLifecycleCredentialProvider) {

    fun headObjectAsync(request: HeadObjectRequest, listener: CosXmlResultListener) {
        worker.execute { send("HEAD", request, null, listener) { HeadObjectResult(it) } }
    }

    internal fun url(request: CosXmlRequest): String =
        (System.getProperty("cyriren.backend") ?: "${if (config.https) "https" else "http"}://${request.bucket}.cos.${config.region}.myqcloud.com") +
            "/" + request.cosPath

    /** Sends the request and tells the listener how it ended; [result] makes the success. */
    internal fun send(method: String, request: CosXmlRequest, body: RequestBody?, listener: CosXmlResultListener?, result: (String) -> CosXmlResult) {
        val url = url(request)
        val signed = credentials.getCredentials()
        val http = Request.Builder().url(url).method(method, body)
            .header("Authorization", "q-sign-algorithm=sha1&q-ak=${signed.secretId}&q-key-time=${signed.keyTime}")
        if (signed is SessionQCloudCredentials) http.header("x-cos-security-token", signed.token)
        try {
            client.newCall(http.build()).execute().use {
                if (it.isSuccessful) listener?.onSuccess(request, result(url))
                else listener?.onFail(request, null, CosXmlServiceException(it.code(), "$method ${request.cosPath}: ${it.code()}"))
            }
        } catch (e: IOException) {
            listener?.onFail(request, CosXmlClientException(CLIENT_ERROR, e.message), null)
        }
    }

    internal companion object {
        const val CLIENT_ERROR = 10000
        val worker = Executors.newCachedThreadPool()
        val client = OkHttpClient()
    }
}
