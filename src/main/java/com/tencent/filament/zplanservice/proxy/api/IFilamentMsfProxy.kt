package com.tencent.filament.zplanservice.proxy.api

import com.tencent.filament.zplanservice.proxy.listener.IZPlanMsfListener

/**
 * @Description: Filament外部依赖，Msf相关能力提供
 */
interface IFilamentMsfProxy {
    // 发送请求，结果通过listener回调
    fun request(command: String, data: String, listener: IZPlanMsfListener)
}
