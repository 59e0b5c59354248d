/*
 * One shop entry with status, quality, image and background URLs, and optional payment.
 */
package com.alletia.cyriren.appwidget.comm

import androidx.annotation.Keep

@Keep
class ShopItem {
    var status = 0
    var imgUrl: String? = null
    var quality =0
    var bgUrl: String? = null
    var payInfo: PayInfo? = null
}
