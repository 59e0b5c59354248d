/*
 * Small file helpers: a depth-first recursive delete and an MD5 checksum of a file's contents
 * rendered as lowercase hex. Both absorb errors, signalling failure only through ignored delete
 * results or a null checksum.
 */
package com.alletia.cyriren.utils

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object FileUtils2 {
    /**
     * Each byte is masked to 0..255 and padded to two hex digits, e.g. 0x0A gives "0a" and -1
     * gives "ff", so a 16-byte MD5 becomes 32 characters. Null or empty input gives null.
     */
    private fun toHexString(b: ByteArray?): String? {
        if (b == null || b.isEmpty()) {
            return null
        }
        val sb = StringBuilder()
        for (i in b.indices) {
            val numString = Integer.toHexString(b[i].toInt() and 0xff)
            if (numString.length == 1) {
                sb.append("0")
            }
            sb.append(numString)
        }
        return sb.toString()
    }

    /**
     * Children are deleted before their directory because File.delete removes only empty
     * directories; if listing fails the directory delete is still attempted.
     */
    fun deleteRecursively(file: File) {
        if (file.isDirectory) {
            val files = file.listFiles()

            if (files != null) {
                for (f in files) {
                    deleteRecursively(f)
                }
                file.delete()
            } else {
                file.delete()
            }
        } else {
            file.delete()
        }
    }

    /**
     * Streams the file in 1024-byte chunks so it is never loaded whole, stopping when read returns
     * -1 at end of file. Returns null on a missing file, a read error or an unavailable MD5.
     */
    fun md5OfFile(file: File): String? {
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(file)

            val buffer = ByteArray(1024)
            val digest = MessageDigest.getInstance("MD5")
            var numRead = 0
            while (numRead != -1) {
                numRead = inputStream.read(buffer)
                if (numRead > 0) digest.update(buffer, 0, numRead)
            }
            return toHexString(digest.digest())
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } finally {
            // Closes the stream on every path, including after the successful return.
            try {
                inputStream?.close()
            } catch (e: IOException) {

                e.printStackTrace()
            }
        }
        return null
    }
}
