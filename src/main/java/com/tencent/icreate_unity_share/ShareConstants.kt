/*
 * Groups the fixed values the share code compares against. Media types go in
 * CallBackInfo.mediaType. ShareHelper.getChannelCode translates the platform keys, and
 * ShareHelper.callListener switches on the publishState strings. Error codes are negative and sit
 * in two separate runs.
 */
package com.tencent.icreate_unity_share

object ShareConstants {
    const val TYPE_VIDEO = 0
    const val TYPE_IMAGE = 1

    /**
     * getChannelCode matches these keys exactly, so a new key needs a branch there or its channel
     * code is empty.
     */
    const val SHARE_PLATFORM_DOUYIN = "SharePlatformDouyin"
    const val SHARE_PLATFORM_DOUYIN_MINI = "SharePlatformDouyinMini"
    const val SHARE_PLATFORM_KUAISHOU = "SharePlatformKuaishou"
    const val SHARE_PLATFORM_BILIBILI = "SharePlatformBilibili"
    const val SHARE_PLATFORM_ZW = "SharePlatformZw"
    const val SHARE_PLATFORM_XHS = "SharePlatformXhs"
    const val SHARE_PLATFORM_TAPTAP = "SharePlatformTapTap"
    const val SHARE_PLATFORM_DNF_HELPER = "SharePlatformDnfhelper"

    const val ERROR_SHARE_SYSTEM_ERROR = -200   // 系统错误
    const val ERROR_SHARE_PLATFORM = -201       // 不支持的分享平台
    const val ERROR_SHARE_CANCEL = -202         // 取消分享
    const val ERROR_SHARE_CONTENT = -203        // 分享内容错误
    const val ERROR_SHARE_EXTRA_PARAMS = -204   // 分享额外参数错误
    const val ERROR_SHARE_PARAMS_NOT_JSON = -205// 分享额外参数不是json
    const val ERROR_SHARE_NOT_INSTALL = -206    // 分享平台未安装
    const val ERROR_SHARE_NETWORK = -207        // 分享网络错误


    const val ERROR_SHARE_COS = -210            // 分享cos错误

    /**
     * callListener compares these as strings; any other publishState, including null, triggers no
     * callback and no report.
     */
    const val STATE_SUCCESS = "1"
    const val STATE_FAILED = "2"
    const val STATE_CANCEL = "3"
}
