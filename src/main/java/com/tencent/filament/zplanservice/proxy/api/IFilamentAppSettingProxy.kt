package com.tencent.filament.zplanservice.proxy.api

/**
 * @Description: Filament外部依赖，App环境设置信息
 */
interface IFilamentAppSettingProxy {
    // 是否是公开版本
    fun isPublicVersion(): Boolean
}
