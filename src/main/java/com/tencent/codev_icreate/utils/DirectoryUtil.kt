package com.tencent.codev_icreate.utils

import java.io.File

object DirectoryUtil {
    /** True when the directory exists afterwards (it is made, with its parents, when missing). */
    fun createDirectory(path: String): Boolean {
        val dir = File(path)
        return dir.isDirectory || dir.mkdirs()
    }

    fun deleteDirectory(dir: File): Boolean = dir.deleteRecursively()
}
