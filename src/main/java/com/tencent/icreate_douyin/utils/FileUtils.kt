/*
 * Copies a local file into a cache subfolder and returns a content URI string that two fixed
 * packages may read. copyFile takes the extension from the name, copies the bytes, then passes the
 * copy to shareWithProvider, which builds the authority from the package name plus
 * providerFileName. Call setProviderFileName before copyFile if the authority differs from the
 * default.
 */
package com.tencent.icreate_douyin.utils

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.tencent.codev_icreate.utils.Logger
import java.io.File
import kotlin.io.copyTo
import kotlin.io.use

object FileUtils {

  private const val TAG = "DouYin"
  /**
   * Authority suffix; it must match a FileProvider declared by the host app.
   */
  private var providerFileName = "tmsdk_wifi_file_provider"

  private fun shareWithProvider(context: Context?, file: File): String {
    context?.let {
      val fileUri = FileProvider.getUriForFile(it, it.packageName + "." + providerFileName, file)
      it.grantUriPermission("com.ss.android.ugc.aweme", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      it.grantUriPermission("com.ss.android.ugc.aweme.lite", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      return fileUri.toString()
    }
    return ""
  }

  fun copyFile(context: Context, path: String): String {
    val suffixes = File(path).name.split(".")
    if (suffixes.isEmpty()) {
      Logger.e(TAG, "读取拓展名错误")
      return ""
    }
    // The text after the last dot is used: "clip.final.mp4" gives "mp4", "clip." gives an empty
    // string and is rejected, and a name with no dot yields the whole name.
    val suffix = suffixes.last().trim()
    if (suffix.isEmpty()) {
      Logger.e(TAG, "无效的拓展名${suffix}")
      return ""
    }
    val shareDir = File(context.cacheDir.absolutePath, File.separator + "iCreateShare")
    if (!shareDir.exists()) {
      shareDir.mkdir()
    }
    // createTempFile adds a unique part, so repeated shares of one file never overwrite each
    // other.
    val file = File.createTempFile("share_demo_", ".$suffix", shareDir)
    file.deleteOnExit()
    val input = File(path)
    input.inputStream().use { input ->
      file.outputStream().use { output ->
        input.copyTo(output)
      }
    }
    return shareWithProvider(context, file)
  }

  fun setProviderFileName(name: String) {
    providerFileName = name
  }
}
