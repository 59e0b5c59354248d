package com.tencent.filament.zplanservice.proxy.api

/**
 * @Description: Filament外部依赖，上报相关能力提供
 */
interface IFilamentReportProxy
{
    // 通用信息上报
    fun reportToDT(eventName: String, params: Map<String, String>? = null)

    // 应用启动数据上报
    // @param type:启动应用时的参数
    fun reportAppStart(type: String) {
        // default do nothing
    }
}
