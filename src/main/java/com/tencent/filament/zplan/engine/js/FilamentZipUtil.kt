/*
 * Extracts a zip archive entry by entry into a target folder, reporting success as a boolean.
 */
package com.tencent.filament.zplan.engine.js

import com.tencent.filament.zplanservice.util.log.FLog
import java.io.File
import java.util.zip.ZipFile

object FilamentZipUtil {
    private const val TAG = "FilamentZipUtil"

    /** Unzips [zipPath] into [dstDirPath]; false when the archive is missing or broken. */
    fun unzip(zipPath: String, dstDirPath: String): Boolean {
        return try {
            File(dstDirPath).mkdirs()
            ZipFile(zipPath).use { zip ->
                val dstCanonicalPath = File(dstDirPath).canonicalPath
                for (entry in zip.entries()) {
                    val file = File(dstDirPath, entry.name)
                    val fileCanonicalPath = file.canonicalPath
                    if (fileCanonicalPath != dstCanonicalPath &&
                        !fileCanonicalPath.startsWith(dstCanonicalPath + File.separator)
                    ) {
                        throw IllegalStateException("zip entry outside target dir: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        file.mkdirs()
                    } else {
                        file.parentFile?.mkdirs()
                        zip.getInputStream(entry).use { input -> file.outputStream().use { input.copyTo(it) } }
                    }
                }
            }
            true
        } catch (e: Exception) {
            FLog.e(TAG, "unzip fail. zipPath: $zipPath", e)
            false
        }
    }
}
