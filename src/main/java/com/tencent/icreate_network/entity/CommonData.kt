package com.tencent.icreate_network.entity

/**
 * 用于接收服务器公共响应数据的类，data 是代表实际业务数据的对象
 */
data class CommonData constructor(
    val code: Int = -1,
    val status: Int = -1,
    val result: Int = -1,
    val msg: String = "",
    val error_msg: String = "",
    val data: Any? = null
)
