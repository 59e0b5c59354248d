package com.tencent.filament.zplanservice.verify

import com.tencent.filament.zplanservice.util.log.FLog
import java.io.File
import org.json.JSONObject

/**
 * A verify list in an unzipped resource's folder, "<name>.verify": each of its files with its
 * size, so that a later fetch can tell whether the folder is still whole.
 */
object FilamentVerificationHelper {
    private const val TAG = "FilamentVerificationHelper"
    private const val SUFFIX = ".verify"

    fun generateVerifyFile(dirPath: String, name: String): Boolean {
        val dir = File(dirPath)
        val list = JSONObject()
        dir.walkTopDown().filter { it.isFile && !it.name.endsWith(SUFFIX) }
            .forEach { list.put(it.relativeTo(dir).path, it.length()) }
        return try {
            File(dir, name + SUFFIX).writeText(list.toString())
            true
        } catch (e: Exception) {
            FLog.e(TAG, "generateVerifyFile fail. dir: $dirPath", e)
            false
        }
    }

    /** Whether every file of [name]'s list is in [dirPath] at its size; null when there is no list. */
    fun verify(dirPath: String, name: String): Boolean? {
        val listFile = File(dirPath, name + SUFFIX)
        if (!listFile.exists()) {
            return null
        }
        val list = try {
            JSONObject(listFile.readText())
        } catch (e: Exception) {
            return false
        }
        return list.keys().asSequence().all { File(dirPath, it).let { file -> file.isFile && file.length() == list.optLong(it, -1) } }
    }
}
