package com.tencent.filament.zplan.avatar.exception

/**
 * A resource that could not be fetched: which step failed ([type]), its code (an HTTP status or a
 * 2010xx/3010xx code of FilamentConstant) and the url it was fetched from.
 */
data class FetchFileException(
    val type: Type,
    val errorCode: Int,
    val errorMessage: String?,
    val url: String,
) : Exception("$errorCode $errorMessage, url: $url") {
    enum class Type {
        DOWNLOAD_FAIL,
        UNZIP_FAIL,
        VERIFY_FAIL,
        FILE_NOT_FOUND,
        FILE_IS_EMPTY,
        FILE_IS_BROKEN,
    }
}
