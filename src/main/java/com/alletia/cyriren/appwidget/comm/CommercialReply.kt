/*
 * Widget reply that Gson fills from JSON, adding optional activity, shop and chest sections, any
 * of which may be null.
 */
package com.alletia.cyriren.appwidget.comm

import androidx.annotation.Keep

import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.appwidget.friend.WidgetActivity

@Keep
class CommercialReply: BaseWidgetReply() {
    var activity: WidgetActivity? = null
    var shop: ShopInfo? = null
    var chest: ChestInfo? = null
}
