/*
 * Inspects local media files: it checks that a path exists and that its name maps to an image MIME
 * type, and it reads image dimensions from the header alone.
 */
package com.tencent.icreate.render.utils

import android.graphics.BitmapFactory
import com.tencent.videocut.utils.FileUtils
import java.net.URLConnection

object MediaUtils {

    fun checkSourceIsImage(filePath: String): Boolean {
        if (!FileUtils.exist(filePath)) {
            return false
        }
        // The type is guessed from the file name only, with '#' removed. The file contents are
        // never read.
        val mimeType = URLConnection.guessContentTypeFromName(filePath.replace("#", "", ignoreCase = true))
        return mimeType?.contains("image") ?: false
    }

    fun getImageSize(path: String?): Pair<Int, Int> {
        if (path.isNullOrEmpty()) return Pair(0, 0)
        val option = BitmapFactory.Options()
        option.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, option)
        return Pair(option.outWidth, option.outHeight)
    }

}
