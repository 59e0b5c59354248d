/*
 * Widget styles that Gson maps to and from the JSON strings "0" and "1".
 */
package com.alletia.cyriren.appwidget.friend

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
enum class WidgetStyle {
    /**
     * 默认
     */
    @SerializedName("0")
    WIDGET_STYLE_DEFAULT,

    /**
     * 带玩法入口
     */
    @SerializedName("1")
    WIDGET_STYLE_BG_WITH_BTN

}
