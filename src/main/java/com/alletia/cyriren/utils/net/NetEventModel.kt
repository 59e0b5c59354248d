/*
 * Holds the timing figures and the protocol and TLS details for one request, carried on the
 * request as an OkHttp tag. TlsInfoInterceptor writes tlsVer and cipherSuite; toString formats the
 * fields for logging.
 */
package com.alletia.cyriren.utils.net

import androidx.annotation.Keep
import com.google.gson.annotations.Expose

@Keep
class NetEventModel {

  var fetchDuration: Long = 0
  var dnsDuration: Long = 0
  var conDuration: Long = 0
  var sslDuration: Long = 0
  var requestDuration: Long = 0
  var responseDuration: Long = 0
  var serveDuration: Long = 0

  /**
   * Set when the model is built. Both Expose flags are false, so a Gson instance that honours
   * Expose skips this field.
   */
  @Expose(serialize = false, deserialize = false)
  var start = System.currentTimeMillis()

  var protocol: String = ""
  var tlsVer: String = ""
  var cipherSuite: String = ""

  override fun toString(): String {
    return "NetEventModel(proto=$protocol fetchDuration=$fetchDuration, dnsDuration=$dnsDuration, conDuration=$conDuration, sslDuration=$sslDuration, requestDuration=$requestDuration, responseDuration=$responseDuration, serveDuration=$serveDuration, tlsVer='$tlsVer', cipherSuite='$cipherSuite')"
  }

}
