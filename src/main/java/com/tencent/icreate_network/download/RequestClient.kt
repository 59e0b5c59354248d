/*
 * Holds one shared OkHttpClient with 20-second connect, read and write timeouts and the progress
 * interceptor, so every download made through it reports progress by request tag.
 */
package com.tencent.icreate_network.download

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object RequestClient {

    private const val READ_TIMEOUT = 20000
    private const val WRITE_TIMEOUT = 20000
    private const val MAX_REQUEST_PER = 5
    private const val CONNECT_TIMEOUT = 20000L

    private var okHttpClient: OkHttpClient = buildClient()

    /**
     * Runs after the property initializer, so the limit applies to the client just built; at most
     * 5 requests per host run at once and the dispatcher queues the rest.
     */
    init {
        okHttpClient.dispatcher().maxRequestsPerHost = MAX_REQUEST_PER
    }


    private fun buildClient(): OkHttpClient {
        return OkHttpClient
            .Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT.toLong(),TimeUnit.MILLISECONDS)
            .writeTimeout(WRITE_TIMEOUT.toLong(),TimeUnit.MILLISECONDS)
            .addInterceptor(ProgressInterceptor())
            .build()
    }

    fun getClient(): OkHttpClient {
        return okHttpClient
    }
}
