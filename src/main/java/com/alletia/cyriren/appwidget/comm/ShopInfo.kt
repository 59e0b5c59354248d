/*
 * Shop section of the reply: an item list, empty by default, and time text.
 */
package com.alletia.cyriren.appwidget.comm

import androidx.annotation.Keep

@Keep
class ShopInfo {
    var items: List<ShopItem> = emptyList()
    var timeDesc = ""
}
