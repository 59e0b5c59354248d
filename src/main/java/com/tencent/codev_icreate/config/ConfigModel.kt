package com.tencent.codev_icreate.config

/**
 * CodeV SDK config json
 * {
 *     "debugMode" : true,
 *     "enableSDK" : true,
 *     "onlyBaseTemplate" : true,
 *     "modifyTime" : "2024-01-01 07:00:00",
 *     "shareModule":{
 *         "douyin":{
 *             "permissions": ["a","b"]
 *         }
 *     }
 * }
 */
data class ConfigModel(
    // 是否启用Debug模式，默认禁用
    val debugMode: Boolean = false,
    // 是否启用CodeV SDK，默认启用
    val enableSDK: Boolean = true,
    // config 修改时间
    val modifyTime: String? = null,
    // 模版是否只支持基础渲染，默认都支持
    val onlyBaseTemplate: Boolean = false,
    // 分享模块
    val shareModule: ShareModule? = null
)
