/*
 * Relation kind of a friend entry. Gson maps the JSON strings "0" through "4" to these constants
 * by their SerializedName.
 */
package com.alletia.cyriren.appwidget.friend

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
enum class FriendRelation {
    @SerializedName("0")
    WIDGET_FRIEND_RELATION_UNKNOWN,

    @SerializedName("1")
    WIDGET_FRIEND_RELATION_LOVER,

    @SerializedName("2")
    WIDGET_FRIEND_RELATION_FRIEND,

    @SerializedName("3")
    WIDGET_FRIEND_RELATION_SISTER,    //姐妹

    @SerializedName("4")
    WIDGET_FRIEND_RELATION_BROTHER   //兄弟
}
