/*
 * Plain data holders that Gson fills from a battle widget reply. BattleWidgetReply is the root:
 * beside the base reply fields it carries a records list, a daily performance block and rank info.
 * The two enums turn the string codes "0" and "1" into named states. Each class has a no-argument
 * constructor, so fields absent from the JSON keep the defaults written here.
 */
package com.alletia.cyriren.appwidget.battle

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.alletia.cyriren.appwidget.base.BaseWidgetReply

/**
 * Keep stops shrinking from renaming these fields, which Gson matches to JSON keys by name.
 */
@Keep
class Battle {


    @Keep
    enum class CBRWidgetStat {
        /**
         * Gson reads and writes this constant as the JSON string "0", not its name.
         */
        @SerializedName("0")
        Normal,
        @SerializedName("1")
        Emotion
    }

    @Keep
    enum class BRWidgetAchieveStat {
        @SerializedName("0")
        BRWIDGET_ACHI_NONE,
        @SerializedName("1")
        BRWIDGET_ACHI_SET
    }

    @Keep
    class CBRWidgetRecord {
        var matchMode: String? = null
        var matchResult: String? = null
        var matchColor: String? = null
        var kda: String? = null
        var performance: String? = null
        var changeRating: Int? = null
        var segmentName: String = ""
        var curRating: String? = null
        var segmentIcon: String? = null
        var refreshFlag: Int = 0
    }

    @Keep
    class CBRWidgetRecords {
        var bgImage: String? = null
        /**
         * Stays null when the reply has no list key.
         */
        var list: List<CBRWidgetRecord>? = null
        var jump: String? = null
    }

    @Keep
    class CBRWidgetDailyPerformance {
        var totalKill: String = ""
        var kda: String = ""
        var point: String = ""
        var jump: String = ""
        var guideText: String = ""
        var guideTextColor: String = ""
        var titleText: String = ""
        var titleColor: String = ""
    }

    @Keep
    class CBRWidgetRankInfo {
        var emotionImage: String? = null
        var segmentName: String = ""
        var curRating: Int = 0
        var nextSegRating: Int = 0
        var smallSegmentIcon: String? = null
        var bigSegmentIcon: String = ""
        var seasonRemain: String = ""
        var buttonText: String? = null
        var buttonIcon: String? = null
        var buttonJump: String? = null
        var jump: String = ""
    }

    @Keep
    class BattleWidgetReply : BaseWidgetReply() {
        var records: CBRWidgetRecords? = null
        var dailyPerformance: CBRWidgetDailyPerformance? = null
        var rankInfo: CBRWidgetRankInfo? = null
        /**
         * A reply without a curStat key is read as Normal.
         */
        var curStat: CBRWidgetStat = CBRWidgetStat.Normal
    }
}
