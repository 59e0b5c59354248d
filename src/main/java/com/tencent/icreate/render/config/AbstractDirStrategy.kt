/*
 * Base for strategies that name the SDK working, template, export and cover directories. init asks
 * for sdkDir(context) first and then the other three, creating each directory in that order.
 * Subclasses can store the root in the shared sdkDir field so that later paths build on it.
 */
package com.tencent.icreate.render.config

import android.content.Context
import android.util.Log
import java.io.File

abstract class AbstractDirStrategy internal constructor() {

    protected var sdkDir: String = ""

    /**
     * sdk工作目录
     * @param context Application Context.
     * @return sdk目录.
     */
    abstract fun sdkDir(context: Context): String

    /**
     * 效果包模板，下载目录
     * @return 效果包目录.
     */
    abstract fun templateDir(): String

    /**
     * 导出文件目录
     * @return 导出文件目录.
     */
    abstract fun exportDir(): String

    /**
     * 封面目录
     * @return 封面目录.
     */
    abstract fun coverDir(): String

    internal fun init(context: Context) {
        createDir(sdkDir(context))
        createDir(templateDir())
        createDir(exportDir())
        createDir(coverDir())
    }

    /**
     * 拼接路径，已以分隔符结尾时不再重复添加
     *
     * @param targetDir 目标路径
     * @return this/targetDir
     */
    protected fun String.dirPlus(targetDir: String): String {
        // Adds the separator only when it is missing, so "/a/" plus "b" and "/a" plus "b" both
        // give "/a/b".
        return if (endsWith(File.separator)) {
            this + targetDir
        } else {
            this + File.separator + targetDir
        }
    }

    /**
     * 创建目录
     *
     * @param targetDir 目标路径
     * @return 创建是否成功
     */
    protected fun createDir(targetDir: String) : Boolean {
        val dir = File(targetDir)
        // An existing path counts as success with no further check.
        if (dir.exists()) {
            return true
        }
        try{
            Log.d(TAG, "Created target directory:$targetDir")
            // mkdirs also creates missing parents and returns false rather than throwing on most
            // failures, so the result must be checked; the log line is written before the attempt.
            return dir.mkdirs()
        } catch (e: Exception) {
            Log.e(TAG, "Create target directory failed, e:$e")
        }
        return false
    }

    companion object {
        private const val TAG = "DefaultDirStrategy"
    }
}
