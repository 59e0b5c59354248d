package com.alletia.flutter.engine

import androidx.annotation.Keep
import com.alletia.cyriren.utils.net.Result

/**
 * Reply of config/get_client_framework: the Flutter asset package to download, and where it lies
 * once downloaded and unzipped.
 */
@Keep
class AssetsInfo : Result() {
    var fileUrl: String? = null
    var md5: String? = null
    var fileSize: Int = 0

    /** Ext as a JSON string; parsed into extObj. */
    var ext: String? = null
    var extObj: Ext? = null

    var localZipPath: String? = null
    var localAssetsPath: String? = null

    override fun toString(): String {
        return "AssetsInfo(fileUrl=$fileUrl, md5=$md5, fileSize=$fileSize, ext=$ext, localAssetsPath=$localAssetsPath)"
    }
}
