// Replacement for the video-editing utility library (com.tencent.videocut.utils) that the render SDK
// calls: time units, media metadata, hashes and colours.
package com.tencent.videocut.utils

import android.media.MediaMetadataRetriever
import java.security.MessageDigest

object TimeUtils {
    fun msToUs(ms: Int): Long = ms * 1000L
    fun msToUs(ms: Long): Long = ms * 1000L
    fun usToMs(us: Long): Long = us / 1000L
}

/** A video's metadata as the platform reads it; 0 where it can't be read. */
object VideoUtils {
    fun getDurationUs(path: String?): Long =
        TimeUtils.msToUs(metadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L)

    fun getWidthAndHeight(path: String?): Pair<Int, Int> = Pair(
        metadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0,
        metadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
    )

    private fun metadata(path: String?, key: Int): String? {
        if (path.isNullOrEmpty()) return null
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(key)
        } catch (e: RuntimeException) {
            null
        } finally {
            retriever.release()
        }
    }
}

object MD5Utils {
    fun stringToMD5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}

/** Colour helpers; the render SDK adds its own (parseColorTo32Str). */
object ColorUtils
