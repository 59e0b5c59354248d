/*
 * Compares a file's MD5 digest with an expected value and reports any mismatch as a
 * "check_launch_failed" event.
 */
package com.alletia.flutter.launch

import app.cyriren.util.FileUtil
import com.alletia.common.log.Logger2
import com.alletia.cyriren.utils.report.TDMReportUtil
import java.io.File

object Md5Verifier {

    /**
     * A missing file always fails; the text "file_not_exist" only appears in the log and the
     * report. A match needs an exact, case-sensitive string equality with md5.
     */
    fun verifyMd5(srcFile: File, md5: String): Boolean {
        val fileMd5 = if (srcFile.exists()) {
            FileUtil.md5(srcFile) ?: ""
        } else {
            "file_not_exist"
        }
        val isMatchMd5 = srcFile.exists() && fileMd5 == md5
        if (!isMatchMd5) {
            Logger2.error("SMInterceptor", "checkMd5Match mismatch srcFile:$srcFile fileMd5:$fileMd5 isMatchMd5:$isMatchMd5")
            TDMReportUtil.reportEvent(
                "ei", hashMapOf(
                    "name" to "check_launch_failed",
                    "desc" to HashMap<String, String>().also {
                        // The report's desc is the map's toString form, a string like
                        // {reason=..._md5_mismatch, file_md5=..., match_md5=...}.
                        it["reason"] = srcFile.path + "_md5_mismatch"
                        it["file_md5"] = fileMd5
                        it["match_md5"] = md5
                    }.toString()
                )
            )
        }
        return isMatchMd5
    }

}
