/*
 * Gson-mapped widget settings from the reply: refresh values, the permission prompt interval,
 * background images and jump links. Every field defaults to zero or empty.
 */
package com.alletia.cyriren.appwidget.friend

import androidx.annotation.Keep

@Keep
class Config {

    var iRefreshTime: Int = 0

    var aRefreshTime: Int = 0

    /**
     * 权限拉起-拉起间隔
     */
    var permHintInterval: Int = 0

    /**
     * 大卡背景图
     */
    var bigBackground: String = ""

    /**
     * 小卡背景图
     */
    var smallBackground: String = ""

    /**
     * 未登录跳转链接
     */
    var defaultJump: String = ""


    /**
     * 权限拉起页链接
     */
    var permUrl: String = ""
}
