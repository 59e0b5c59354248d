/*
 * Holds a patch response: whether to update or roll back, where to fetch the archive, its size and
 * MD5, and a local zip path. @Keep stops code shrinking from removing or renaming its members.
 */
package com.alletia.flutter.engine

import androidx.annotation.Keep
import com.alletia.cyriren.utils.net.Result

@Keep
internal class PatchInfo : Result() {
    var shouldUpdateFlag: Boolean = false
    var shouldRollbackFlag : Boolean = false
    var fileSize: Long = 0L
    var fileUrl: String = ""
    var md5:String = ""
    var zipPath: String = ""


    override fun toString(): String {
        return "PatchInfo(shouldUpdateFlag=$shouldUpdateFlag, shouldRollbackFlag=$shouldRollbackFlag, fileSize=$fileSize, fileUrl='$fileUrl', md5='$md5', zipPath='$zipPath')"
    }
}
