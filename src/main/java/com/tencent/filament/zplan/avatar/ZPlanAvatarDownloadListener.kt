package com.tencent.filament.zplan.avatar

interface ZPlanAvatarDownloadListener {
    /**
     * The server answered: [filePath] holds the archive on 200 and the kept copy on 304; any
     * other [statusCode] is the server's refusal.
     */
    fun onDownloadSuccess(filePath: String?, statusCode: Int)

    fun onDownloadFail(errorCode: Int, errorMsg: String?)
}
