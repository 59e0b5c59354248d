package com.tencent.filament.zplanservice.proxy.listener

interface IDownloadListener {
    /** The server answered [statusCode]; on 200 the body is in [filePath]. */
    fun onDownloadSuccess(filePath: String?, statusCode: Int, header: Map<String, List<String>>?)

    /** No answer came (no connection, or the file could not be written). */
    fun onDownloadFail(errorMsg: String)
}
