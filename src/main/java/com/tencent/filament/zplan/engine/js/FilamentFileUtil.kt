package com.tencent.filament.zplan.engine.js

import com.tencent.filament.zplanservice.proxy.api.IFilamentFileUtilProxy
import com.tencent.filament.zplanservice.proxy.core.ProxyManager
import com.tencent.filament.zplanservice.util.log.FLog
import java.io.File
import org.json.JSONObject

object FilamentFileUtil {
    private const val TAG = "FilamentFileUtil"

    /** The host's cache directory, where downloaded resources are unzipped. */
    fun systemCacheDirectory(): String =
        ProxyManager.get(IFilamentFileUtilProxy::class.java)?.systemCacheDirectory() ?: ""

    fun pathAppend(dirPath: String, name: String): String = dirPath.trimEnd('/') + "/" + name.trimStart('/')

    fun deleteDirSafely(path: String?) {
        if (path.isNullOrEmpty()) {
            return
        }
        if (!File(path).deleteRecursively()) {
            FLog.w(TAG, "deleteDirSafely fail. path: $path")
        }
    }

    /**
     * The first file under [dirPath] (its own files first, then its folders', by name) that is
     * named "[fileName].[extension]", or has that extension when [fileName] is null.
     */
    fun filePathInDir(dirPath: String, fileName: String?, extension: String): String? {
        val dir = File(dirPath)
        if (!dir.isDirectory) {
            return null
        }
        return dir.walkTopDown()
            .sortedWith(compareBy({ it.path.count { c -> c == '/' } }, { it.path }))
            .firstOrNull { it.isFile && (if (fileName != null) it.name == "$fileName.$extension" else it.extension == extension) }
            ?.path
    }

    /** The JSON object in [path], or null when it is missing or no JSON object. */
    fun readJsonFile(path: String): JSONObject? {
        return try {
            JSONObject(File(path).readText())
        } catch (e: Exception) {
            FLog.e(TAG, "readJsonFile fail. path: $path", e)
            null
        }
    }
}
