package com.alletia.cyriren.utils.net

/**
 * 网络请求回调接口
 * Network request callback interface
 */
interface INetCallback<T : Result> {
    /**
     * 请求结果回调（主线程执行）
     * Request result callback (executed on main thread)
     * @param code 业务错误码或HTTP状态码（-1 表示网络错误或空响应）| Business error code or HTTP status code (-1 = network error or empty response)
     * @param msg 响应信息 | Response message
     * @param t 服务端Result实体 | Server Result entity
     */
    fun onResult(code: Int, msg: String, t: T?)
}
