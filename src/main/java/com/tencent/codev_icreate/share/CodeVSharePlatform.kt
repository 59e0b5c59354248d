/*
 * Defines the fixed set of share targets. Each has a name id, a channel code and string and icon
 * resources, plus optional overrides for an alternate code, an app icon and a success tip. The
 * companion maps a server channel list to these objects. It matches on the primary or alternate
 * code, appends the channel tied to the login type, and drops duplicates while keeping the first
 * position.
 */
package com.tencent.codev_icreate.share

import com.tencent.codev_icreate.R
import com.tencent.codev_icreate.UeApi
import com.tencent.codev_icreate.network.data.ChannelInfo

sealed class CodeVSharePlatform(
    open val nameId: String,
    open val channelCode: String,
    open val nameResId: Int,
    open val iconResId: Int,
) {
    open fun anotherChannelCode(): String {
        return ""
    }

    /**
     * 0 means no resource. Only ZW and Bilibili override this and shareSuccessTipResID.
     */
    open fun appIconResId(): Int {
        return 0
    }

    open fun shareSuccessTipResID(): Int {
        return 0
    }

    /**
     * Arguments are named because SchemaSharePlatform's parameter order differs from this class's
     * constructor.
     */
    object ZW : SchemaSharePlatform(
        nameId = "SharePlatformZw",
        nameResId = R.string.codev_share_zw,
        channelCode = "zw",
        iconResId = R.drawable.aic_icon_share_zw,
    ) {
        override fun appIconResId(): Int {
            return R.drawable.aic_icon_zw_app
        }

        override fun shareSuccessTipResID(): Int {
            return R.string.codev_share_zw_success
        }
    }

    object WechatFriends : SchemaSharePlatform(
        nameId = "WxFriend",
        nameResId = R.string.codev_share_wechat_friends,
        channelCode = "weixin",
        iconResId = R.drawable.aic_icon_share_wx,
    ) {
        override fun anotherChannelCode(): String {
            return "wx"
        }
    }

    object QQFiends : SchemaSharePlatform(
        nameId = "QQFriend",
        nameResId = R.string.codev_share_qq_friends,
        channelCode = "qq",
        iconResId = R.drawable.aic_icon_share_qq,
    )

    object Bilibili : SchemaSharePlatform(
        nameId = "SharePlatformBilibili",
        nameResId = R.string.codev_share_bilibili,
        channelCode = "bilibili",
        iconResId = R.drawable.aic_icon_share_bilibili,
    ) {
        override fun appIconResId(): Int {
            return R.drawable.aic_share_bilibili_icon
        }

        override fun shareSuccessTipResID(): Int {
            return R.string.codev_share_bilibili_success
        }
    }

    object Douyin : SchemaSharePlatform(
        nameId = "SharePlatformDouyin",
        nameResId = R.string.codev_share_douyin,
        channelCode = "douyin",
        iconResId = R.drawable.aic_icon_share_douyin,
    )

    object XHS : SchemaSharePlatform(
        nameId = "SharePlatformXhs",
        nameResId = R.string.codev_share_xhs,
        channelCode = "xiaohongshu",
        iconResId = R.drawable.aic_icon_share_xhs,
    ) {
        override fun anotherChannelCode(): String {
            return "redbook"
        }
    }

    companion object {
        /**
         * The list order decides which object find returns first.
         */
        private fun supportChannels(): List<SchemaSharePlatform> {
            return listOf(
                Bilibili,
                Douyin,
                WechatFriends,
                QQFiends,
                ZW,
                XHS
            )
        }

        // 当前登录方式对应的渠道
        private fun removeInnerChannels(): List<CodeVSharePlatform> {
            val list = mutableListOf<CodeVSharePlatform>()
            val type = UeApi.getLoginUserType()
            if (type == "1") {
                list.add(WechatFriends)
            } else if (type == "2") {
                list.add(QQFiends)
            }
            return list
        }

        fun createPlatformList(channelList: List<ChannelInfo>?): List<CodeVSharePlatform> {
            val supportChannels = supportChannels().toList()
            // Unknown channels are dropped. For example, channels "redbook", "bilibili", "redbook"
            // give XHS and Bilibili. With login type "1", WechatFriends is then appended. A null
            // list leaves only the login channel.
            val remoteChannels = channelList?.mapNotNull { channelInfo ->
                supportChannels.find {
                    it.channelCode == channelInfo.channel || it.anotherChannelCode() == channelInfo.channel
                }
            }?.let { it.distinct() }
                ?: emptyList()
            // distinct keeps the first occurrence, so a channel the server already listed keeps
            // its server position.
            return remoteChannels.plus(removeInnerChannels().toList()).distinct()
        }

        /**
         * An unmatched or null nameId gives an empty string.
         */
        fun getChannelCode(nameId: String?): String {
            return supportChannels().find {
                it.nameId == nameId
            }?.channelCode ?: ""
        }
    }
}
