/*
 * OkHttp interceptor that swaps each response body for a DownloadResponseBody keyed by the request
 * tag, so reading the body reports download progress.
 */
package com.tencent.icreate_network.download

import okhttp3.Interceptor
import okhttp3.Response

class ProgressInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalResponse: Response = chain.proceed(chain.request())
        return originalResponse.newBuilder()
            .body(DownloadResponseBody(originalResponse.body()!!,chain.request().tag()))
            .build()
    }
}
