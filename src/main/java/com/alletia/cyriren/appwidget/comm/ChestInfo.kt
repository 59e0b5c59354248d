/*
 * Holds a chest's optional name and its time description, parsed as part of the reply.
 */
package com.alletia.cyriren.appwidget.comm

import androidx.annotation.Keep

@Keep
class ChestInfo {
    var name: String? = null
    var timeDesc: String = ""
}
