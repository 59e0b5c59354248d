/*
 * Gson-mapped data classes for a widget: a request holding a target id and an md5 string, and two
 * replies that extend BaseWidgetReply. PKWidgetReply carries a PKInfo, which nests one PKRound and
 * a list of PKPopularity entries, each pairing a PKPlayer with a count. PKSupportListReply carries
 * a plain player list. The enums map numeric JSON text to type and status through SerializedName.
 */
package com.alletia.cyriren.appwidget.pk

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.alletia.cyriren.appwidget.base.BaseWidgetReply

class PK {
    @Keep
    class PKWidgetRequest {
        var targetId: String? = ""
        var md5: String = ""
    }

    @Keep
    class PKPopularity {
        /**
         * lateinit has no default, so reading player before Gson or a caller sets it throws
         * UninitializedPropertyAccessException, for example when the JSON entry has no player
         * field.
         */
        lateinit var player: PKPlayer
        var popularity: Long = 0L
    }

    @Keep
    class PKInfo {
        var pkPopularity: List<PKPopularity>? = null
        var pkRound: PKRound? = null
        var jump: String? = ""
    }


    @Keep
    class PKRound {
        var round: Int = 0
        var pkType: PKType = PKType.PK_TYPE_UNSPECIFIED
        /**
         * This default is PREPARE, not UNSPECIFIED, so a round whose JSON omits the status reads
         * as the prepare stage.
         */
        var pkStatus: PKStatus = PKStatus.PK_STATUS_PREPARE
        var signUpStartTime: Long = 0L
        var signUpEndTime: Long = 0L
        var startTime: Long = 0L
        var endTime: Long = 0L
        var giftBackground: String = ""
        var teamStat: String = ""
    }

    @Keep
    enum class PKType {
        /**
         * Gson matches the JSON value text, so 1 or "1" becomes PK_TYPE_1V1 when read, and the
         * enum is written back as "1".
         */
        @SerializedName(value = "0")
        PK_TYPE_UNSPECIFIED,

        @SerializedName(value = "1")
        PK_TYPE_1V1,

        @SerializedName(value = "2")
        PK_TYPE_4V4
    }

    @Keep
    enum class PKStatus {
        @SerializedName(value = "0")
        PK_STATUS_UNSPECIFIED,

        @SerializedName(value = "1")
        PK_STATUS_PREPARE,//准备/预热阶段

        @SerializedName(value = "2")
        PK_STATUS_SIGN_UP,//报名阶段

        @SerializedName(value = "3")
        PK_STATUS_IN_PROGRESS,//投票进行阶段

        @SerializedName(value = "4")
        PK_STATUS_DONE
    }

    @Keep
    class PKPlayer {
        var selected: Boolean = false//是否已投票
        var uid: String = ""
        var openid: String = ""
        var avatar: String = ""
        var nickname: String = ""
    }

    /** Reply of widget/pkinfo. */
    @Keep
    class PKWidgetReply : BaseWidgetReply() {
        /**
         * Stays null when the reply JSON has no pkInfo field, so callers must null-check before
         * reading the round or popularity.
         */
        var pkInfo: PKInfo? = null
    }

    @Keep
    class PKSupportListReply : BaseWidgetReply() {
        var pkPlayer: List<PKPlayer>? = null
    }
}
