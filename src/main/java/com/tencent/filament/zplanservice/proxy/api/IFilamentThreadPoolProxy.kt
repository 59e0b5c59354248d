package com.tencent.filament.zplanservice.proxy.api

/**
 * @Description: Filament外部依赖，线程池能力提供
 */
interface IFilamentThreadPoolProxy {
    // 在IO线程池执行
    fun executeIOJob(job: Runnable)
}
