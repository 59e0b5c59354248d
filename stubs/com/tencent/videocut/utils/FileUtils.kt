// Replacement for the video-editing utility library (com.tencent.videocut.utils) that the render SDK and
// the highlight creator call: file, asset and zip helpers, file sizes and free space.
package com.tencent.videocut.utils

import android.content.Context
import android.os.Environment
import android.os.StatFs
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object FileUtils {
    fun exist(path: String?): Boolean = !path.isNullOrEmpty() && File(path).exists()

    fun delete(file: File): Boolean = file.deleteRecursively()

    fun delete(path: String): Boolean = delete(File(path))

    fun getFileSize(path: String): Long = File(path).length()

    /** Whether the external storage has [bytes] free. */
    fun isExternalStorageSpaceEnough(bytes: Long): Boolean =
        StatFs(Environment.getExternalStorageDirectory().path).availableBytes >= bytes

    /** Copies the asset to destPath; false when the asset is missing or can't be written. */
    fun copyAssetFile(context: Context, assetName: String, destPath: String): Boolean = try {
        File(destPath).parentFile?.mkdirs()
        context.assets.open(assetName).use { input -> File(destPath).outputStream().use { input.copyTo(it) } }
        true
    } catch (e: IOException) {
        false
    }

    fun loadAssetsString(context: Context, assetName: String): String =
        context.assets.open(assetName).use { it.reader().readText() }

    fun saveFile(path: String, bytes: ByteArray) {
        File(path).apply { parentFile?.mkdirs() }.writeBytes(bytes)
    }

    fun saveFile(path: String, text: String) = saveFile(path, text.toByteArray())

    fun moveFile(srcPath: String, destPath: String): Boolean {
        val src = File(srcPath)
        val dest = File(destPath)
        return src.renameTo(dest) || (src.exists() && src.copyRecursively(dest, true) && src.deleteRecursively())
    }

    /** Writes each file into zipFile at its root, under its own name. */
    fun zip(files: Array<File>, zipFile: File) {
        ZipOutputStream(zipFile.outputStream()).use { zip ->
            files.filter { it.isFile }.forEach { file ->
                zip.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }
}
