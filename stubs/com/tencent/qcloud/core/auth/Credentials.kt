// Stand-in for the COS SDK's credentials: a key pair valid for a key time ("start;end" in
// seconds), with a session token when they are temporary, and the provider that hands them out.
package com.tencent.qcloud.core.auth

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

interface QCloudLifecycleCredentials {
    val secretId: String
    val keyTime: String
}

class BasicQCloudCredentials(
    override val secretId: String, val secretKey: String, val signKey: String?, override val keyTime: String
) : QCloudLifecycleCredentials

class SessionQCloudCredentials(
    override val secretId: String, val secretKey: String, val token: String, startTime: Long, expiredTime: Long
) : QCloudLifecycleCredentials {
    override val keyTime = "$startTime;$expiredTime"
}

abstract class BasicLifecycleCredentialProvider {
    protected abstract fun fetchNewCredentials(): QCloudLifecycleCredentials

    fun getCredentials(): QCloudLifecycleCredentials = fetchNewCredentials()
}

object Utils {
    @JvmStatic
    fun hmacSha1(source: String, key: String): ByteArray? =
        Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }.doFinal(source.toByteArray())

    @JvmStatic
    fun encodeHex(bytes: ByteArray): CharArray = bytes.joinToString("") { "%02x".format(it) }.toCharArray()
}
