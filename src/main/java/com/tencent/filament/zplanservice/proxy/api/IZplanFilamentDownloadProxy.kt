package com.tencent.filament.zplanservice.proxy.api

import com.tencent.filament.zplanservice.proxy.listener.IDownloadListener

/**
 * @Description: zplan filament的下载服务代理
 */
interface IZplanFilamentDownloadProxy {
    /**
     * @description: 下载
     * @param url: 需要下载的链接
     * @param savePath: 下载文件保存的路径
     * @param headers: 请求头字段
     * @param listener: 下载监听，成功或失败
     */
    fun download(url: String, savePath: String, headers: Map<String, String>, listener: IDownloadListener)
}
