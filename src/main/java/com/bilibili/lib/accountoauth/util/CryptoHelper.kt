package com.bilibili.lib.accountoauth.util

import java.security.MessageDigest
import java.security.SecureRandom

object CryptoHelper {
    /**
     * The hashes of an OAuth session: its id (hash of the time and a random number) and the app
     * signature's md5, both as lower-case hex.
     */
    object HashUtils2 {
        private val random = SecureRandom()

        fun nextRandom(limit: Int): Int = random.nextInt(limit)

        fun hash(text: String): String = md5(text.toByteArray())

        fun md5(bytes: ByteArray): String =
            MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
