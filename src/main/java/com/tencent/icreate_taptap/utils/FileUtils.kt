/*
 * Copies a file into a cache subfolder and exposes the copy through a FileProvider Uri that the
 * com.taptap package can read. copyFile takes the extension, makes the copy, then hands it to
 * shareWithProvider. That method uses the authority package name plus providerFileName, so
 * setProviderFileName must run first to take effect.
 */
package com.tencent.icreate_taptap.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.tencent.codev_icreate.utils.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object FileUtils {

    private const val TAG: String = "TapTap"

    /**
     * Authority suffix; getUriForFile needs a provider declared with the matching authority.
     */
    private var providerFileName: String = "tmsdk_wifi_file_provider"

    /**
     * 拿到文件拓展名之后，拷贝文件到缓存目录下的 iCreateShare 目录，并且生成对应文件分享的 [Uri]
     */
    @Throws
    fun copyFile(context: Context, path: String): Uri? {
        val fileSuffixList = File(path).name.split(".")
        // For example, clip.jpg gives jpg. A name with no dot returns null, and a trailing dot
        // gives an empty suffix, which also returns null.
        if (fileSuffixList.size < 2) {
            Logger.e(TAG, "读取拓展名错误")
            return null
        }
        val fileSuffix = fileSuffixList.last().trim()
        if (fileSuffix.isEmpty()) {
            Logger.e(TAG, "无效的拓展名$fileSuffix")
            return null
        }
        val saveDirPath = File(context.cacheDir.absolutePath, File.separator + "iCreateShare")
        if (!saveDirPath.exists()) {
            saveDirPath.mkdir()
        }
        // A unique temp name keeps repeated shares of one source from overwriting each other, and
        // the extension is kept for the receiver.
        val saveFile = File.createTempFile("share_demo_", ".$fileSuffix", saveDirPath)
        saveFile.deleteOnExit()
        FileInputStream(File(path)).use { input ->
            FileOutputStream(saveFile).use { output ->
                input.copyTo(output)
            }
        }
        return shareWithProvider(context, saveFile)
    }

    private fun shareWithProvider(context: Context?, videoFile: File): Uri? {
        return context?.run {
            val uri = FileProvider.getUriForFile(
                this,
                "$packageName.$providerFileName",
                videoFile
            )
            // Read access goes only to com.taptap, the share target.
            grantUriPermission("com.taptap", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            uri
        }
    }

    fun setProviderFileName(name: String) {
        this.providerFileName = name
    }
}
