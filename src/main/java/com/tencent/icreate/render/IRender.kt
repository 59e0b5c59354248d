/*
 * Declares the render contract: feeding RenderData to a live preview, resizing, creating
 * exporters, exporting covers, reading size, duration, config and session, managing background
 * music and volume, binding a player, and releasing.
 */
package com.tencent.icreate.render

import android.graphics.Bitmap

import com.tencent.icreate.render.edit.TemplateEditor
import com.tencent.icreate.render.model.EffectData
import com.tencent.icreate.render.model.RenderConfig
import com.tencent.icreate.render.model.RenderData
import com.tencent.tavcut.core.render.exporter.IExporter
import com.tencent.tavcut.core.render.player.IPlayer
import com.tencent.tavcut.core.session.ICutSession

import org.light.lightAssetKit.components.Size

/**
 * The exportCover defaults are fixed here, because Kotlin overrides inherit default arguments and
 * may not declare their own.
 */
interface IRender {
    /**
     * 渲染，设置渲染数据源，预览数据，渲染到实时流
     */
    fun render(data: RenderData?)
    fun updateRenderSize(size: Size)
    /**
     * 实时渲染中可以加载生成直接输出到 surface 里所需要的导出
     */
    fun createExporter(): IExporter?
    /**
     * 实时渲染中可以加载一个或者多个导出器，实时预览同时进行导出
     */
    fun createExporter(data: RenderData, callback: (IExporter?) -> Unit)
    /**
     * 导出封面
     */
    fun exportCover(
        dir: String = "",
        timeMs: Long = 10L,
        useCache: Boolean = false,
        quality: Int = 100,
        callback: ((Bitmap) -> Unit)? = null
    )


    fun getRenderSize(): Size
    fun getTotalDurationUs(): Long
    fun getRenderConfig(): RenderConfig
    fun getCutSession(): ICutSession

    fun getBgmDurationUs(): Long
    /**
     * Returns the concrete TemplateEditor rather than IEditor, so callers get that class's full
     * set of members.
     */
    fun getEditor(): TemplateEditor


    fun isBgmExist(): Boolean
    fun currentBGM(): EffectData?
    fun changeBgm(effectData: EffectData): Unit?
    fun changeVolume(leftVolume: Float, rightVolume: Float)


    fun bindPlayer(iPlayer: IPlayer)

    //设置是否需要优化视频clip的尺寸到render的占位框
    fun setNeedOptimizeClipSize(optimize: Boolean)

    fun release()
}
