/*
 * Holds one shared OkHttpClient for downloads, built on first access with 20-second connect, read
 * and write timeouts and a progress interceptor. A second interceptor keeps each request's path
 * and query but swaps in the scheme, host and port of the backend named by a system property, when
 * that property is set. getClient returns this same instance to callers in the module.
 */
package com.tencent.icreate.download

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

object DownloadClient {
    private var okHttpClient = buildClient()
    private const val MAX_REQUEST_PER = 5

    private const val CONNECT_TIMEOUT = 20000L

    private const val READ_TIMEOUT = 20000

    private const val WRITE_TIMEOUT = 20000

    /**
     * This runs after the property initializer, so the client exists here. It limits concurrent
     * requests per host to 5, and further requests queue.
     */
    init {
        okHttpClient.dispatcher().maxRequestsPerHost = MAX_REQUEST_PER
    }

    private fun buildClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(WRITE_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            .addInterceptor(ProgressInterceptor())
            // A backend on this machine (system property "cyriren.backend"), when one is set, stands
            // in for the download hosts.
            .addInterceptor { chain ->
                val request = chain.request()
                // The property is read on every request, so setting or clearing it takes effect
                // without rebuilding the client. A value HttpUrl.get cannot parse makes it throw.
                val local = System.getProperty("cyriren.backend")?.let { HttpUrl.get(it) }
                chain.proceed(if (local == null) request else request.newBuilder().url(
                    request.url().newBuilder().scheme(local.scheme()).host(local.host()).port(local.port()).build()
                ).build())
            }
            .build()
    }

    internal fun getClient(): OkHttpClient {
        return okHttpClient
    }
}
