/*
 * Online state of a friend entry. Gson maps the JSON strings "0" through "4" to these constants by
 * their SerializedName.
 */
package com.alletia.cyriren.appwidget.friend

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
enum class OnlineType {
    @SerializedName("0")
    WIDGET_ONLINE_TYPE_UNKNOWN,

    @SerializedName("1")
    WIDGET_ONLINE_TYPE_ONLINE,

    @SerializedName("2")
    WIDGET_ONLINE_TYPE_OFFLINE,

    @SerializedName("3")
    WIDGET_ONLINE_TYPE_GAMING,

    @SerializedName("4")
    WIDGET_ONLINE_TYPE_IDLE,//空闲
}
