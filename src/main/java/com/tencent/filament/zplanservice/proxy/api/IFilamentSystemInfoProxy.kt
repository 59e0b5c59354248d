/*
 * Exposes display metrics and the host version string as values the implementer supplies.
 */
package com.tencent.filament.zplanservice.proxy.api

/**
 * @Description: Filament外部依赖，分辨率相关环境参数提供
 */
interface IFilamentSystemInfoProxy {
    // 系统的dpr
    fun pixelRatio(): Float
    // 系统的屏幕宽/高
    fun screenWidth(): Int
    /**
     * Read together with screenWidth.
     */
    fun screenHeight(): Int
    // qq版本号
    fun qqVersion(): String
}
