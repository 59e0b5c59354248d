/*
 * Defines the events an editor receives: a reset of the picture, a replacement of the clip asset
 * list, with or without a callback variant, and setup of the voice changer options.
 */
package com.tencent.tavcut.core.dataprocessor

import com.tencent.tavcut.core.render.builder.light.model.ClipSource
import com.tencent.tavcut.core.render.builder.light.model.type.VoiceEnum

/**
 * Overrides of these methods may not redeclare the defaults, because Kotlin takes default
 * arguments from this declaration.
 */
interface IOperatorListener {

    /**
     * 画面重置时调用（可以清空）
     */
    fun onInitSource()

    /**
     * 增加或删除媒体资源时调用，需要更新媒体资源
     *
     * @param isFilterRemovedSource 是否过滤被禁用的视频素材
     */
    fun setClipAssets(assets: List<ClipSource>, isFilterRemovedSource:Boolean = true ,isAlwaysUseTravAsset: Boolean = true)

    /**
     * 增加或删除媒体资源时调用，需要更新媒体资源
     *
     * @param isFilterRemovedSource 是否过滤被禁用的视频素材
     */
    fun setClipAssetsWithCallback(assets: List<ClipSource>, isFilterRemovedSource:Boolean = true)

    /**
     * 音色操作列表初始化
     */
    fun onVoiceChangerUpdate(voiceEnum: List<VoiceEnum>)
}
