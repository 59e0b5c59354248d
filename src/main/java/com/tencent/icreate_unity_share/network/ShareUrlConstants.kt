/*
 * Holds the relative endpoint paths that ShareRequest posts to, each built from the iproxy prefix
 * and the shared API segment.
 */
package com.tencent.icreate_unity_share.network

object ShareUrlConstants {
    private const val API = "api/"
    const val ACCOUNT_LIST = "iproxy/${API}account/list"                        // 查询绑定
    const val ACCOUNT_BIND = "iproxy/${API}account/bind"                        // 绑定
    const val ACCOUNT_UNBIND = "iproxy/${API}account/unbind"                    // 解绑
    /**
     * Used only by reportRequest, whose result is just logged.
     */
    const val DISTRIBUTION_DATA_REPORT = "iproxy/${API}account/distribution_data_report"
    const val ACCOUNT_DISTRIBUTION_UPDATE = "iproxy/${API}account/distribution_update"
    const val ACCOUNT_DISTRIBUTION_DOUYIN_MOBILE_UPDATE =
        "iproxy/${API}account/distribution_douyin_mobile_update"
}
