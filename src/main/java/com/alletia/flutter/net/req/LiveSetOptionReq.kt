/*
 * Request holder for an openid with switch and option integers.
 */
package com.alletia.flutter.net.req

import androidx.annotation.Keep

@Keep
class LiveSetOptionReq{
    var openid :String = ""
    var switch: Int = 0
    var option: Int = 0
}
