package com.alletia.cyriren.appwidget.friend

import androidx.annotation.Keep

/**
 * 小组件的单个好友的实体类
 */
@Keep
class WidgetFriend {
    /**
     * 当前用户与对方的亲密度
     */
    var intimacy: Int = 0

    /**
     * 用户的uid
     */
    var uid = 1L

    /**
     * 对方的头像图片
     */
    var avatar: String = ""

    /**
     * 对方的昵称
     */
    var nickname = ""
    /**
     * Relation and online state default to their UNKNOWN entries when not set.
     */
    var relationValue: FriendRelation = FriendRelation.WIDGET_FRIEND_RELATION_UNKNOWN
    var onlineValue: OnlineType = OnlineType.WIDGET_ONLINE_TYPE_UNKNOWN
    var lastLoginTime: Long = 7L

    /**
     * Changed at random on each bind of the list on some devices, so the serialized list (and the
     * list adapter's intent) differs and the launcher reloads the rows.
     */
    var refreshFlag: Int = 0
}
