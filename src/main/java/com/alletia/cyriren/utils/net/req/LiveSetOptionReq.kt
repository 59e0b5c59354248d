/*
 * Request body holding an option code, a switch value and an openid.
 */
package com.alletia.cyriren.utils.net.req

import androidx.annotation.Keep

@Keep
class LiveSetOptionReq {

  var option: Int = 0

  var switch: Int = 0

  var openid: String = ""
}
