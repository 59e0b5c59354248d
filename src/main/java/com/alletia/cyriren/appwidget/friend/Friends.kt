/*
 * Gson-mapped friend block of the reply: friend list, online count and list jump.
 */
package com.alletia.cyriren.appwidget.friend

import androidx.annotation.Keep

@Keep
class Friends {

    /**
     * 好友信息列表
     */
    var list: List<WidgetFriend>? = null

    var onlineFriends: Int = 0

    /**
     * 好友列表跳转
     */
    var jump: String = ""
}
