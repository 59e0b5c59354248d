/*
 * Payment details of a shop item: a type code and price text.
 */
package com.alletia.cyriren.appwidget.comm

import androidx.annotation.Keep

@Keep
class PayInfo {
    var type = 0
    var price = ""
}
