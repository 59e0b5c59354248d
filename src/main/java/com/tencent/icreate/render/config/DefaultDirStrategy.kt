/*
 * Roots the SDK directory in the app's external files dir when external storage is mounted,
 * otherwise in the internal files dir, and appends "gameCut". The template, export and cover
 * directories are children of the sdkDir field, so they depend on sdkDir(context) having run
 * first, as init ensures. Each of them is created on demand when asked for.
 */
package com.tencent.icreate.render.config

import android.content.Context
import android.os.Environment
import java.io.File

internal open class DefaultDirStrategy : AbstractDirStrategy() {

    private fun isSDExists() : Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    override fun sdkDir(context: Context) : String {
        var dir = context.getExternalFilesDir(null)?.toString()
        // Falls back to internal storage if external storage is mounted but getExternalFilesDir
        // still returns null.
        dir = if (isSDExists() && dir != null) {
            dir
        } else {
            context.filesDir.toString()
        }

        sdkDir = dir.dirPlus(DIR_SDK)
        return sdkDir
    }

    override fun templateDir() : String {
        return safeDir(DIR_TEMPLATE_RES)
    }

    override fun exportDir() : String {
        return safeDir(DIR_EXPORT)
    }

    override fun coverDir() : String {
        return safeDir(DIR_COVER)
    }

    protected fun safeDir(dirName: String) : String {
        // The path is returned even if createDir fails.
        val dir = sdkDir.dirPlus(dirName)
        if (!File(dir).exists()) {
            createDir(dir)
        }
        return dir
    }

    companion object {
        private const val DIR_SDK = "gameCut" // sdk的工作目录
        private const val DIR_COVER = "cover" // 封面目录
        private const val DIR_EXPORT = "export" // 导出文件目录.
        private const val DIR_TEMPLATE_RES = "templateRes"
    }
}
