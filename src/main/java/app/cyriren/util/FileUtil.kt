/*
 * Provides file helpers: recursive deletion of a file or directory tree, and an MD5 digest of a
 * file's contents as lowercase hex. md5 streams the file into the digest and hands the raw bytes
 * to toHex. Every failure is printed and turned into a null result rather than thrown.
 */
package app.cyriren.util

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object FileUtil {

    /**
     * Returns null for a null or empty array. Otherwise it writes two hex digits per byte, so a
     * 16-byte MD5 digest gives 32 characters.
     */
    private fun toHex(bs: ByteArray?): String? {
        if (bs == null || bs.isEmpty()) {
            return null
        }
        val res = StringBuilder()
        for (b in bs) {
            // Masking with 0xFF turns byte -1 into "ff" rather than the sign-extended "ffffffff".
            // A value such as 10 gives "a", which gets the leading zero below.
            var h = Integer.toHexString((b.toInt() and 0xFF))
            if (h.length == 1) {
                res.append("0")
            }
            res.append(h)
        }
        return res.toString()
    }

    /**
     * Children are deleted depth-first before their directory, because delete fails on a non-empty
     * directory. When listFiles returns null, the directory delete is still attempted. The results
     * of delete are ignored.
     */
    fun deleteRecursively(file: File) {
        if (file.isDirectory) {
            val subFiles = file.listFiles()
            if (subFiles != null) {
                for (subFile in subFiles) {
                    deleteRecursively(subFile)
                }
                file.delete()
            } else {
                file.delete()
            }
        } else {
            file.delete()
        }
    }

    fun md5(file: File): String? {
        var inp: InputStream? = null
        try {
            inp = FileInputStream(file)
            val buffer = ByteArray(1024)
            val md5 = MessageDigest.getInstance("MD5")
            var numRead = 0
            // The lambda assigns and yields numRead, so the loop feeds 1024-byte chunks to the
            // digest until read returns -1 at end of stream.
            while ({
                    numRead = inp!!.read(buffer)
                    numRead
                }() != -1) {
                md5.update(buffer, 0, numRead)
            }
            return toHex(md5.digest())
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return null
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            return null
        } finally {
            try {
                inp?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
