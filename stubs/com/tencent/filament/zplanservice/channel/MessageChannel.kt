// Stand-in for the native engine's message channel (Java to C++ scenes): no C++ scene runs here,
// so each call is answered at once that nothing received it.
package com.tencent.filament.zplanservice.channel

import com.tencent.filament.zplanservice.pbjava.MessageChannelErrorCode

object MessageChannel {
    fun callN2C(eventName: String, data: ByteArray, callback: (MessageChannelErrorCode.MessageResponse) -> Unit) {
        callback(MessageChannelErrorCode.MessageResponse(MessageChannelErrorCode.NO_RECEIVER))
    }
}
