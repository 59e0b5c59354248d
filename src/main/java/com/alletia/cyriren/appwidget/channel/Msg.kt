/*
 * Gson model of a pushed socket message: a type, plus an id and a widget payload string read from
 * msg_id and widget_data; WIDGET matches the JSON value "8".
 */
package com.alletia.cyriren.appwidget.channel

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class Msg {
    var type: MsgType = MsgType.UNKNOWN

    @SerializedName("msg_id")
    var msgId: String = ""

    @SerializedName("widget_data")
    var widgetData: String = ""


    @Keep
    enum class MsgType {
        UNKNOWN,
        GAME_REALTIME_EVENT,
        NOT_AVAILABLE,
        ECHO,
        TOAST,
        FORCE_NAVIGATION,
        QUEST_FINISH,
        LCARD,

        @SerializedName("8")
        WIDGET
    }
}
