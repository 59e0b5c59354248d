/*
 * Holds service paths without a leading slash; RequestHelper's get and post append them to
 * RequestHost's host, which ends in a slash.
 */
package com.tencent.icreate_network

/**
 * api请求地址
 */
object UrlConstants {
    private const val API = "api/"

    /** 获取公共信息接口 */
    const val CONFIG_PATH = "iproxy/api/get_config"

    /** 获取 Token */
    const val TOKEN_REFRESH = "isdk/api/token_refresh"

    /** 获取服务器时间 */
    const val GET_SERVER_TIME = "isdk/api/get_server_time"

    /** 获取模板列表 */
    const val TEMPLATE_LIST = "iproxy/api/template/list"

    const val UPLOAD_COS_SIGN = "iproxy/api/upload_cosSign"
}
