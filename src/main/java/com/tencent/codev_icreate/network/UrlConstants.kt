/*
 * Relative endpoint paths used by network requests, all sharing one proxy prefix.
 */
package com.tencent.codev_icreate.network

object UrlConstants {

    private const val API = "api/"
    /**
     * Resolves to "iproxy/api/", and every public path below starts with it.
     */
    private const val URL_PRE = "iproxy/$API"

    const val ZW_ACCOUNT_CHECK = URL_PRE + "account/zw_account"

    // 数据上报
    const val DATA_REPORT = URL_PRE + "codev_data_report"

    const val EVENT_PARSER = URL_PRE + "event_parser"

    const val SHARE_INFO = URL_PRE + "share/info"

    const val GET_SHARE_ID = URL_PRE + "account/distribution_douyin_mobile_update"

}
