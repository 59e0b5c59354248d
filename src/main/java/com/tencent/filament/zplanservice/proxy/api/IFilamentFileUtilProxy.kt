package com.tencent.filament.zplanservice.proxy.api

/**
 * @Description: Filament外部依赖，文件目录处理相关能力提供
 */
interface IFilamentFileUtilProxy {
    // 系统缓存目录
    fun systemCacheDirectory(): String

    // 清除本地Filament缓存资源
    fun cleanFilamentResourceDir()
}
