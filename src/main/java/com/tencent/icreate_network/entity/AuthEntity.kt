/*
 * Builds the signed authentication parameters for a request: encrypt or encryptNoT joins the token
 * and fields with "_" and hashes them via HashUtils.sha1, and createParams puts the fields, t and
 * that signature into an ordered map. The same t must go to encrypt and createParams for the map
 * to match what was signed.
 */
package com.tencent.icreate_network.entity

import com.tencent.icreate_network.utils.HashUtils

data class AuthEntity constructor(
    val iBiz: Int = 0,
    val openId: String = "",
    val source: String = "",
    val userLoginType: Int = 1,
    val deviceId: String = "",
) {

    // 将各字段按固定顺序以 "_" 拼接（encryptedPostData 非空时追加在末尾），再做 SHA-1 签名
    fun encrypt(
        token: String,
        t: Long,
        encryptedPostData: String = ""
    ): String {
        // With token "k", source "s", iBiz 0, t 5, openId "o", userLoginType 1 and deviceId "d",
        // this builds "k_s_0_5_o_1_d" before hashing.
        val stringBuilder =
            StringBuilder().append(token).append("_").append(source).append("_").append(iBiz).append("_").append(t)
                .append("_").append(openId).append("_").append(userLoginType).append("_").append(deviceId)
        if (encryptedPostData.isNotEmpty()) {
            stringBuilder.append("_").append(encryptedPostData)
        }
        return HashUtils.sha1(stringBuilder.toString())
    }

    // 不含 t 的加密方式
    fun encryptNoT(
        token: String,
        encryptedPostData: String = ""
    ): String {
        val stringBuilder =
            StringBuilder().append(token).append("_").append(source).append("_").append(iBiz).append("_")
                .append(openId).append("_").append(userLoginType).append("_").append(deviceId)
        if (encryptedPostData.isNotEmpty()) {
            stringBuilder.append("_").append(encryptedPostData)
        }
        return HashUtils.sha1(stringBuilder.toString())
    }

    fun createParams(t: Long, sign: String): MutableMap<String, Any> {
        // Insertion order is kept, so ParmaHelper.appendParams writes ibiz first and sign last.
        val params = LinkedHashMap<String, Any>()
        params["ibiz"] = iBiz
        params["source"] = source
        params["t"] = t
        params["openid"] = openId
        params["userLoginType"] = userLoginType
        params["deviceId"] = deviceId
        params["sign"] = sign
        return params
    }
}
