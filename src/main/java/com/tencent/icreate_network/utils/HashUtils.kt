/*
 * Hashes UTF-8 text to lowercase hex strings of a fixed length.
 */
package com.tencent.icreate_network.utils

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object HashUtils {
    @Throws(NoSuchAlgorithmException::class)
    fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        // BigInteger drops leading zero digits, so a digest whose first byte is 0x0a prints 31
        // chars; padStart restores the 32 that 16 bytes need.
        return BigInteger(1, md.digest(input.toByteArray(charset("UTF-8")))).toString(16)
            .padStart(32, '0')
    }

    fun sha1(input: String): String {
        val md = MessageDigest.getInstance("SHA-1")
        return BigInteger(1, md.digest(input.toByteArray(charset("UTF-8")))).toString(16)
            .padStart(40, '0')
    }
}
