package com.tencent.filament.zplanservice.proxy.api

import com.tencent.filament.zplanservice.proxy.listener.IDownloadListener

/**
 * @Description: Filament外部依赖，下载相关能力提供
 */
interface IFilamentDownloadProxy {
    /**
    * @description: 下载
    * @param url: 需要下载的链接
    * @param headers: 请求头字段
    * @param listener: 下载监听，成功或失败
    */
    fun download(url: String, headers: Map<String, String>, listener: IDownloadListener)
}
