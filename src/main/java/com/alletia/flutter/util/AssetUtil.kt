package com.alletia.flutter.util

import android.content.Context
import android.util.Log
import io.flutter.FlutterInjector
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader

object AssetUtil {
    /**
     * Returns the text read so far when opening or reading fails, so the result can be empty.
     */
    fun readAssetToString(context: Context, assetKey: String?): String {
        val sb = StringBuilder()
        var input: InputStream? = null
        var streamReader: InputStreamReader? = null
        var reader: BufferedReader? = null
        try {
            val flutterLab = FlutterInjector.instance().flutterLoader()
            val customAssetsPath = flutterLab.getCustomAssetsPath()
            // With downloaded assets in use (a "flutter_assets" folder) the key is opened as a file
            // beside that folder; otherwise it goes through the APK asset manager.
            input = if (!customAssetsPath.isNullOrEmpty()) {
                FileInputStream(File(File(customAssetsPath).parentFile, assetKey!!))
            } else {
                context.assets.open(assetKey!!)
            }
            streamReader = InputStreamReader(input, "UTF-8")
            reader = BufferedReader(streamReader)
            var sp = reader.readLine()
            // readLine drops line terminators, so each line is followed by a newline.
            while (sp != null) {
                sb.append(sp).append('\n')
                sp = reader.readLine()
            }
        } catch (e: Exception) {
            Log.e("AssetsUtil", "readAssetToString: e$e")
        } finally {
            try {
                input?.close()
                streamReader?.close()
                reader?.close()
            } catch (ignore: Throwable) {
                Log.e("AssetsUtil", "close input stream err: e$ignore")
            }
        }
        return sb.toString()
    }
}
