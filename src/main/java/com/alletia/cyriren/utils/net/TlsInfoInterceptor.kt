/*
 * Passes each request on unchanged. If the response has a handshake and the request has a
 * NetEventModel tag, it copies the TLS version and cipher suite into that model.
 */
package com.alletia.cyriren.utils.net

import okhttp3.Interceptor
import okhttp3.Response

class TlsInfoInterceptor : Interceptor {

  override fun intercept(chain: Interceptor.Chain): Response {
    val fetchModel = chain.request().tag(NetEventModel::class.java)

    val response = chain.proceed(chain.request())

    // Responses without a handshake leave the model's TLS fields at their defaults.
    response.handshake()?.let { handshake ->
      fetchModel?.tlsVer = handshake.tlsVersion().toString()
      fetchModel?.cipherSuite = handshake.cipherSuite().toString()
    }

    return response
  }
}
