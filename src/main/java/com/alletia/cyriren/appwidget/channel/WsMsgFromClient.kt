/*
 * Data model for a client-sent socket message: type, message id and extra text.
 */
package com.alletia.cyriren.appwidget.channel

import androidx.annotation.Keep

@Keep
class WsMsgFromClient {
    var type: MsgType = MsgType.UNKNOWN

    var msgId: String = ""

    var ext: String = ""

    @Keep
    enum class MsgType {
        UNKNOWN,
        ECHO
    }
}
