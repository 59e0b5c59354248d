/*
 * Plain mutable holder for the activity display fields that WidgetReply.activity refers to; every
 * field defaults to a non-null value.
 */
package com.alletia.cyriren.appwidget.friend

import androidx.annotation.Keep

@Keep
class WidgetActivity {
    var count: Int = 0
    var name: String = ""
    var jump: String = ""
    /**
     * nameColor is the only color field with a non-empty default; the reward colors start empty.
     */
    var nameColor: String = "#FFEBCE"
    var img: String = ""
    var rewardBackground: String = ""
    var rewardName: String = ""
    var rewardNameColor: String = ""
    var rewardGuide: String = ""
    var rewardGuideColor: String = ""
}
