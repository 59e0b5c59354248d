/*
 * Share text with per-channel tags and topics, serialized into a one-element JSON list for a
 * single channel.
 */
package com.tencent.codev_icreate.network.data

import com.tencent.icreate_unity_share.entity.ShareInfoData
import com.tencent.videocut.utils.GsonUtils

data class AutoShareInfoData(
    val title: String? = "",
    val desc: String? = "",
    val channels_new: List<ChannelInfo>,
) {

    fun toShareInfoStr(channel: String): String {

        fun checkValue(value: String?): String {
            if (value.isNullOrEmpty()) {
                // A single space stands in for a null or empty title or description.
                return " "
            }
            return value
        }

        // If no entry matches, tags and topics are sent empty.
        val channelData = channels_new.find { it.channel == channel }

        val data = listOf(
            ShareInfoData(
                channel,
                checkValue(desc),
                channelData?.tags ?: listOf(),
                checkValue(title),
                channelData?.topics ?: listOf(),
            )
        )

        return GsonUtils.obj2Json(data) ?: ""
    }

}
