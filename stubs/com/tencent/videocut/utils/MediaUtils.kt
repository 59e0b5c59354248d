// Replacement for the video-editing utility library (com.tencent.videocut.utils) that the render SDK and
// the highlight creator call: time units, media metadata and the album, hashes, colours, density and screen size.
package com.tencent.videocut.utils

import android.content.Context
import android.content.res.Resources
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.os.Environment
import java.io.File
import java.io.IOException
import java.security.MessageDigest

object TimeUtils {
    fun msToUs(ms: Int): Long = ms * 1000L
    fun msToUs(ms: Long): Long = ms * 1000L
    fun usToMs(us: Long): Long = us / 1000L
    fun msToS(ms: Long): Long = ms / 1000L

    /** "mm:ss" ("h:mm:ss" from an hour on), with [fractionDigits] digits of the second after it. */
    fun formatDuration(us: Long, fractionDigits: Int): String {
        val s = us / 1_000_000L
        val time = if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%02d:%02d".format(s / 60, s % 60)
        return if (fractionDigits <= 0) time else time + ".%0${fractionDigits}d".format(us % 1_000_000L / Math.pow(10.0, 6.0 - fractionDigits).toLong())
    }
}

/** A video's metadata as the platform reads it; 0 where it can't be read. */
object VideoUtils {
    fun getDurationUs(path: String?): Long =
        TimeUtils.msToUs(metadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L)

    fun getWidthAndHeight(path: String?): Pair<Int, Int> = Pair(
        metadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0,
        metadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
    )

    fun getWidthHeightAndDuration(path: String?): Triple<Int, Int, Long> =
        getWidthAndHeight(path).let { Triple(it.first, it.second, getDurationUs(path)) }

    /** Copies the video into the album (DCIM/Camera) and tells the media scanner; its path there. */
    fun addVideoToAlbum(context: Context, path: String): String {
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        val source = File(path)
        if (source.parentFile == album) return path
        val copy = File(album, source.name)
        return try {
            album.mkdirs()
            source.copyTo(copy, true)
            MediaScannerConnection.scanFile(context, arrayOf(copy.path), null, null)
            copy.path
        } catch (e: IOException) {
            path
        }
    }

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

object DensityUtils {
    fun dp2px(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}

object ScreenUtils {
    fun getDisplayWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
    fun getDisplayHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
