package com.tencent.codev_icreate.config

/**
 * 分享模块配置
 */
data class ShareModule(
    // 抖音分享使用的权限
    val douyin: SharePermissions? = null
)
