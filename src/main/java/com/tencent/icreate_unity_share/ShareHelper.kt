/*
 * Turns a CallBackInfo into a client callback plus a ShareRequest report, and maps platform keys
 * to channel codes.
 */
package com.tencent.icreate_unity_share

import com.tencent.icreate_unity_share.network.ShareRequest

object ShareHelper {

    /**
     * The listener is called before reportRequest, and each state receives the same info. A
     * publishState outside the three constants skips both calls, including null and the default
     * success state.
     */
    fun callListener(listener: ClientListener, callBackInfo: CallBackInfo) {
        when (callBackInfo.publishState) {
            ShareConstants.STATE_SUCCESS -> {
                listener.onSuccess()
                ShareRequest.reportRequest(callBackInfo)
            }
            ShareConstants.STATE_FAILED -> {
                listener.onFailed(callBackInfo.errCode, callBackInfo.errMsg)
                ShareRequest.reportRequest(callBackInfo)
            }
            ShareConstants.STATE_CANCEL -> {
                listener.onCancel(callBackInfo.errMsg)
                ShareRequest.reportRequest(callBackInfo)
            }
        }
    }

    /**
     * For example, SHARE_PLATFORM_XHS maps to "xiaohongshu". Unknown or differently cased keys
     * fall to the else branch and return an empty string rather than throwing.
     */
    fun getChannelCode(platform: String): String {
        return when (platform) {
            ShareConstants.SHARE_PLATFORM_DOUYIN -> "douyin"
            ShareConstants.SHARE_PLATFORM_DOUYIN_MINI -> "douyin-mini-app"
            ShareConstants.SHARE_PLATFORM_KUAISHOU -> "kuaishou"
            ShareConstants.SHARE_PLATFORM_BILIBILI -> "bilibili"
            ShareConstants.SHARE_PLATFORM_ZW -> "zw"
            ShareConstants.SHARE_PLATFORM_XHS -> "xiaohongshu"
            ShareConstants.SHARE_PLATFORM_TAPTAP -> "taptap"
            ShareConstants.SHARE_PLATFORM_DNF_HELPER -> "dzhu"
            else -> ""
        }
    }
}
