/*
 * Reads a text asset fully as UTF-8 and returns it as one string. When the Flutter loader reports
 * a non-empty custom assets path, assetName is opened as a file path instead of from the APK
 * assets. Any failure is logged and whatever was read so far is returned, so errors give an empty
 * or partial string rather than an exception.
 */
package com.alletia.flutter.support

import android.content.Context
import android.util.Log
import io.flutter.FlutterInjector
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader

/**
 * 把 assets 当纯文本读取，
 * 例如 youtube_player.html
 *
 */
object AssetReader {
    fun readAssetToString(context: Context, assetName: String?): String {
        val builder = StringBuilder()
        var inputStream: InputStream? = null
        var reader: BufferedReader? = null
        var isr: InputStreamReader? = null
        try {
            val codecPath = FlutterInjector.instance().flutterLoader().getCustomAssetsPath()
            // A null or empty custom path means the normal APK assets are used.
            val isCodePath: Boolean = codecPath != null && codecPath.isNotEmpty()
            if (isCodePath) {
                // 从文件路径读取
                inputStream = FileInputStream(assetName)
            } else {
                // A null assetName throws here, which is caught below, so the result is "".
                inputStream = context.assets.open(assetName!!)
            }
            isr = InputStreamReader(inputStream, "UTF-8")
            reader = BufferedReader(isr)
            var line: String? = null
            // For example, content "a\nb" gives "a\nb\n", because every line gets a trailing
            // newline.
            while (reader.readLine()?.also { line = it } != null) {
                // readLine drops line breaks, so each line is followed by a newline.
                builder.append(line).append('\n')
            }
            if (!isCodePath) {
                reader.close()
            }
        } catch (e: Exception) {
            Log.e("AssetsUtil", "readAssetToString: e$e")
        } finally {
            // Closes all three in finally, so the streams are released on error too, and a close
            // error is only logged.
            try {
                inputStream?.close()
                isr?.close()
                reader?.close()
            } catch (e: Throwable) {
                Log.e("AssetsUtil", "close input stream err: e$e")
            }
        }
        return builder.toString()
    }
}
