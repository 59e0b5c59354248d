/*
 * Request and reply shapes for the client key-value config call; @Keep preserves their field names
 * for Gson.
 */
package com.alletia.cyriren.utils.config

import androidx.annotation.Keep
import com.alletia.cyriren.utils.net.Result

class PBConfigProtocol {

    @Keep
    class ClientKVReply : Result() {
        var kv: Map<String, String>? = null
        var md5: String = ""

        override fun toString(): String {
            return "ClientKVReply(kv=${kv}${md5}')"
        }

    }

    @Keep
    class ClientKVReq {
        var md5: String = ""

    }
}
