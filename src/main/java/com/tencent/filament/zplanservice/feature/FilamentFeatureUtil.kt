/*
 * Each getter asks ProxyManager again for the host's config or toggle proxy and reads one key from
 * it. A missing proxy or missing answer falls back to false, a default template, a default check
 * config or null. This lets callers ask before the host has registered anything, and lets them see
 * a proxy registered later.
 */
package com.tencent.filament.zplanservice.feature

import com.tencent.filament.zplanservice.feature.model.FilamentResourceCheckConfig
import com.tencent.filament.zplanservice.feature.model.FilamentUrlTemplate
import com.tencent.filament.zplanservice.proxy.api.IFilamentQQMCProxy
import com.tencent.filament.zplanservice.proxy.api.IFilamentToggleProxy
import com.tencent.filament.zplanservice.proxy.core.ProxyManager

/**
 * The feature switches and configs (FilamentFeatureConstant) as the host's config and toggle
 * proxies give them; each is off without a proxy.
 */
object FilamentFeatureUtil {
    /**
     * The group name under which the resource check config is looked up.
     */
    private const val FEATURES = "zplan_filament"

    /**
     * These are getters, not stored values, so a proxy registered after the first call is still
     * found.
     */
    private val qqmc get() = ProxyManager.get(IFilamentQQMCProxy::class.java)
    private val toggle get() = ProxyManager.get(IFilamentToggleProxy::class.java)

    /**
     * false is passed as the default for a switch the config lacks, and is also the result when
     * there is no proxy.
     */
    private fun isSwitchOn(name: String) = qqmc?.isSwitchOn(name, false) ?: false

    /**
     * With no proxy this is a template with every field at its default, gender FEMALE.
     */
    fun getUrlTemplate(): FilamentUrlTemplate = qqmc?.getUrlTemplate() ?: FilamentUrlTemplate()

    fun enableAvatarResourceCache() = isSwitchOn(FilamentFeatureConstant.QQMC_ENABLE_AVATAR_RESOURCE_CACHE)

    fun enableCompressTextureHead() = isSwitchOn(FilamentFeatureConstant.QQMC_ENABLE_COMPRESSED_TEXTURES_HEAD)

    fun enableCompressTextureMakeup() = isSwitchOn(FilamentFeatureConstant.QQMC_ENABLE_COMPRESSED_TEXTURES_MAKEUP)

    fun needDownloadAgainWhenFileNotFound() = isSwitchOn(FilamentFeatureConstant.QQMC_FILE_NOT_FOUND_DOWNLOAD_AGAIN)

    fun is304AsDownload() = isSwitchOn(FilamentFeatureConstant.QQMC_304_AS_DOWNLOAD)

    fun useAssetLoad() = isSwitchOn(FilamentFeatureConstant.QQMC_USE_ASSET_LOAD)

    /**
     * With no proxy or no stored config, the default config has enableGenerate true.
     */
    fun fetchFilamentResourceCheckConfig(): FilamentResourceCheckConfig =
        qqmc?.getConfig(FEATURES, FilamentResourceCheckConfig::class.java, FilamentFeatureConstant.QQMC_FILAMENT_RESOURCE_CHECK_CONFIG)
            ?: FilamentResourceCheckConfig()

    /**
     * The same toggle key gives both the on/off state here and the list's JSON below; the JSON
     * getter returns null without a proxy.
     */
    fun enableResourceBlackList() = toggle?.boolValue(FilamentFeatureConstant.TOGGLE_RESOURCE_BLACK_LIST) ?: false

    fun getResourceBlackListString(): String? = toggle?.jsonValue(FilamentFeatureConstant.TOGGLE_RESOURCE_BLACK_LIST)
}
