package com.tencent.filament.zplanservice.pbjava

/** The codes that the native message channel answers a call with. */
object MessageChannelErrorCode {
    const val SUCCESS = 0
    const val NO_RECEIVER = 1

    data class MessageResponse(val errorCode: Int, val data: ByteArray? = null)
}
