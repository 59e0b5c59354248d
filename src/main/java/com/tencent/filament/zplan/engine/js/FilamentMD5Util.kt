/*
 * MD5 digests of strings and files, both rendered as lower-case two-digit hex per byte.
 */
package com.tencent.filament.zplan.engine.js

import java.io.File
import java.security.MessageDigest

object FilamentMD5Util {
    /** The md5 of [text] (UTF-8), as 32 lower-case hex digits. */
    fun md5(text: String): String = hex(MessageDigest.getInstance("MD5").digest(text.toByteArray()))

    /**
     * Streams the file in 8 KB chunks until read returns -1, so large files are never held whole
     * in memory; a missing file throws.
     */
    fun md5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return hex(digest.digest())
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
