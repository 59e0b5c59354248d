/*
 * Holds one mutable scene type string, which starts empty until set.
 */
package com.alletia.cyriren.appwidget.friend

import androidx.annotation.Keep

@Keep
class WidgetContent {
    var sceneType :String = ""
}
