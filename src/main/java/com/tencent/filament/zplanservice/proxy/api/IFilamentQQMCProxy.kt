/*
 * Supplies a required download URL template, optional scene templates, switches with caller-given
 * defaults and config lookups by feature and name; the generic lookup receives the target Class
 * and may return null.
 */
package com.tencent.filament.zplanservice.proxy.api

import com.tencent.filament.zplanservice.feature.model.FilamentCoupleSceneUrlTemplate
import com.tencent.filament.zplanservice.feature.model.FilamentMiniHomeSceneUrlTemplate
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate

/**
 * @Description: Filament外部依赖，qqmc相关能力提供
 */
interface IFilamentQQMCProxy {
    // 获取Filament下载url配置相关配置
    fun getUrlTemplate(): FilamentUrlTemplate
    // 获取小屋的urlTemplate
    fun getMiniHomeSceneUrlTemplate(): FilamentMiniHomeSceneUrlTemplate? {
        // Default body, so implementers without a mini-home template need not override it, and
        // callers then get null.
        return null
    }
    // 获取双人场景的urlTemplate
    @Suppress("MemberVisibilityCanBePrivate")
    fun getCoupleSceneUrlTemplate(): FilamentCoupleSceneUrlTemplate? {
        // Same null default for the couple scene template.
        return null
    }
    // 获取mc的开关状态，name是开关名称，defaultValue是默认值
    fun isSwitchOn(name: String, defaultValue: Boolean): Boolean
    // 获取mc的设置，classVer是结构体的类型
    fun <T> getConfig(features: String, classVer: Class<T>, name: String): T?
    // 获取mc的设置string
    fun getConfigString(features: String, name: String): String
}
