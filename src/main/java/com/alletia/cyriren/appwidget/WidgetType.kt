package com.alletia.cyriren.appwidget

import androidx.annotation.Keep

@Keep
enum class WidgetType {
    // 挑战赛 PK
    TYPE_PK,

    // 强敌榜 Ranking
    TYPE_FRIEND
}
