/*
 * Holds the cloud instruction for the libapp.so patch: whether to update or roll back, the zip's
 * size, URL, md5 and signature, local zip and unzip paths, and the raw ext string beside its
 * parsed Ext form. It extends Result, and toString prints every field except localZipPath and
 * localUnzipPath.
 */
package com.alletia.flutter.hotfix.libapp

import androidx.annotation.Keep
import com.alletia.cyriren.utils.net.Result

/**
 * 云端指令信息
 */
@Keep
class AppSoPatchInfo : Result() {
    //是否需要更新补丁包
    var shouldUpdateFlag: Boolean = false

    //是否需要恢复原始app.so
    var shouldRollbackFlag: Boolean = false

    //补丁包大小
    var fileSize: Long = 0

    //补丁包下载连接
    var fileUrl: String = ""

    //补丁包md5值
    var md5: String = ""

    //(缓存)补丁包下载本地存储路径
    var zipPath: String = ""

    //补丁包zip路径
    var localZipPath: String = ""

    //补丁包解压后路径
    var localUnzipPath: String = ""

    //补丁包签名
    var sign: String = ""

    //补丁包附加信息
    var ext: String? = ""

    //解析后的扩展信息
    var extObj: Ext? = null

    override fun toString(): String {
        return "AppSoPatchInfo(shouldUpdateFlag=$shouldUpdateFlag, shouldRollbackFlag=$shouldRollbackFlag, fileSize=$fileSize, fileUrl='$fileUrl', md5='$md5', zipPath='$zipPath', sign=$sign, ext=$ext, extObj=${extObj})"
    }


}
