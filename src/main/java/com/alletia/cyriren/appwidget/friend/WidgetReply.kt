/*
 * Extends BaseWidgetReply with an optional activity, an optional Friends list and a jump string.
 */
package com.alletia.cyriren.appwidget.friend

import androidx.annotation.Keep

import com.alletia.cyriren.appwidget.base.BaseWidgetReply

@Keep
class WidgetReply : BaseWidgetReply() {
    var activity: WidgetActivity? = null
    var friends: Friends? = null
    var jump: String = ""
}
