package com.tencent.icreate.download

/**
 * @ Description: 下载请求封装实体
 */
data class DownloadEntity(
    public val resUrl: String,
    public val fileName: String,
    public val savePath: String = "/sdcard/download"
)
