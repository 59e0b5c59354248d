/*
 * Compares a file's MD5 with an expected string, reporting a "check_launch_failed" event with both
 * values on mismatch.
 */
package com.alletia.flutter.launch

import com.alletia.common.log.AppLog
import com.alletia.cyriren.utils.FileUtils2
import com.alletia.cyriren.utils.report.TDMReportUtil
import java.io.File

object Md5Checker {
    fun verifyMd5(srcFile: File, md5: String): Boolean {
        // A missing file is logged as "file_not_exist", and a null hash becomes an empty string.
        val fileMd5String = if (srcFile.exists()) FileUtils2.md5OfFile(srcFile) ?: "" else "file_not_exist"
        // Existence is checked again, so a missing file never matches whatever md5 is passed.
        val isMatchMd5 = srcFile.exists() && (fileMd5String == md5)
        if(!isMatchMd5){
            AppLog.w("SMInterceptor", "checkMd5Match mismatch srcFile:$srcFile fileMd5:$fileMd5String isMatchMd5:$isMatchMd5")
            val desc = hashMapOf("reason" to "${srcFile.path}_md5_mismatch","file_md5" to fileMd5String,"match_md5" to md5)
            TDMReportUtil.reportEvent3("ei", hashMapOf("name" to "check_launch_failed","desc" to "$desc"))
        }
        return isMatchMd5
    }
}
