/*
 * Builds a video from template render data on one shared cut session and exposes editing, BGM and
 * export on top of it. At construction it applies the default size, background and volumes, then
 * gives the session an empty template model, the template folder and a clip-source strategy.
 * render() resets the session, refreshes the config from the data, applies clips and then effects
 * through a new render chain, flushes, and stores the data for reRender and changeBgm. The editor,
 * export resolver and BGM resolver all act on that same session. A timed render overload re-runs
 * the whole render if the chain does not report ready in time.
 */
package com.tencent.icreate.render

import android.graphics.Bitmap

import com.tencent.icreate.render.edit.EntityRecorder
import com.tencent.icreate.render.edit.TemplateEditor
import com.tencent.icreate.render.model.ClipsData
import com.tencent.icreate.render.model.EffectData
import com.tencent.icreate.render.model.RenderConfig
import com.tencent.icreate.render.model.RenderData
import com.tencent.icreate.render.resolver.BGMResolver
import com.tencent.icreate.render.resolver.ExportResolver
import com.tencent.icreate.render.resolver.ICreateRenderChain
import com.tencent.icreate.render.utils.TemplateRenderExt
import com.tencent.tavcut.core.TavCut
import com.tencent.tavcut.core.operator.DefaultCopiedSourceInsertedStrategy
import com.tencent.tavcut.core.render.exporter.IExporter
import com.tencent.tavcut.core.render.player.IPlayer
import com.tencent.tavcut.core.session.ICutSession
import com.tencent.tavcut.core.session.ICutStatusCallback
import com.tencent.tavcut.core.session.LAKCutSession

import java.util.Timer
import java.util.TimerTask

import org.light.lightAssetKit.Entity
import org.light.lightAssetKit.components.Size
import org.light.lightAssetKit.enums.BackgroundFillMode

/**
 * @desc: 渲染器初始实现
 */
class TemplateRender(
    val iCutSession: ICutSession = LAKCutSession.createLAKCutSession()
) : IRender {
    /** 装配工厂 */
    private var assemblyFactory = AssemblyFactory()
    /** 是否优化主剪辑的尺寸 */
    private var optimizeClipSize = true
    /** 导出解析器 */
    private var exportResolver: ExportResolver = ExportResolver(iCutSession)
    /** 模版编辑器 */
    private var templateEditor: TemplateEditor = TemplateEditor(iCutSession)
    /** 最后一次渲染的参数 */
    private var lastRenderData: RenderData? = null
    /** 音乐解析器 */
    private var bgmResolver: BGMResolver? = BGMResolver(iCutSession, assemblyFactory)
    /** 渲染配置 */
    private var renderConfig = RenderConfig(
        DEFAULT_VOLUME, DEFAULT_VOLUME, Size(DEFAULT_WIDTH, DEFAULT_HEIGHT), false
    )
    /**
     * Kept so release can unbind the same player that bindPlayer attached.
     */
    private var player: IPlayer? = null
    /** 等待渲染链就绪的重试定时器 */
    private var retryTimer: Timer? = null

    /**
     * Default render size is 1280x720 and both volumes default to 1.0f.
     */
    companion object {

        const val TAG = "TemplateRender"

        // 默认长度
        const val BASE_MO = 1280
        // 默认宽度
        const val DEFAULT_WIDTH = BASE_MO
        // 默认高度
        const val DEFAULT_HEIGHT = 720
        // 默认音量
        const val DEFAULT_VOLUME = 1.0f
    }

    /**
     * The config step runs first with null data, so only the background is set and, if the config
     * is not yet marked updated, both volumes become DEFAULT_VOLUME.
     */
    init {
        updateRenderConfig(null)
        initTavCut()
    }

    /**
     * 初始化拼装参数
     */
    private fun initTavCut() {
        val renderModel = TavCut.loadOrCreateTemplate(emptyList())
        val templateResDir = ICreateKit.templateResDir

        iCutSession.apply {
            setRenderModel(renderModel)
            setTemplateDir(templateResDir)
            setMediasTotalDurationLimitationFlag(true)
            // The registered strategy keeps the default inserted-source behaviour but returns
            // false from modifyClipsDuration.
            clipSourceOperator.registerClipSourceOperationStrategy(object : DefaultCopiedSourceInsertedStrategy() {
                override fun modifyClipsDuration(): Boolean {
                    return false
                }
            })
        }
    }

    /**
     * 更新渲染配置
     */
    private fun updateRenderConfig(renderData: RenderData?) {
        // The size changes only when both sides are nonzero; for example, width 1080 with height 0
        // keeps the current size.
        renderData?.takeIf { it.renderHeight != 0 && it.renderWidth != 0 }?.let {
            updateRenderSize(Size(it.renderWidth, it.renderHeight))
        }

        // 更新背景属性
        iCutSession.updateBackground(
            BackgroundFillMode.SolidColorFill.ordinal,
            ICreateKit.renderStrategy().backgroundColor(),
            ""
        )

        // 更新音量
        if (!renderConfig.isUpdated) {
            // Volumes are read from data only while isUpdated is false; once it is set, later
            // renders leave the volumes as they are.
            updateVolumeConfig(renderData)
            renderConfig.isUpdated = true
        }
    }

    /**
     * 更新音量配置
     */
    private fun updateVolumeConfig(renderData: RenderData?) {
        // Each volume comes from the first matching item, a clip with type 1 or an effect with
        // type "bgm". If none matches, it is 1.0f.
        val clipVolume = renderData?.clips?.find { it.type == 1 }?.volume ?: DEFAULT_VOLUME
        val bgmVolume = renderData?.effects?.find { it.type == "bgm" }?.volume ?: DEFAULT_VOLUME
        renderConfig = renderConfig.copy(clipVolume, bgmVolume)
    }

    /**
     * 绑定播放器
     */
    override fun bindPlayer(player: IPlayer) {
        this.player = player
        iCutSession.bindPlayer(player)
    }

    /**
     * 换BGM
     */
    override fun changeBgm(bgmEffectData: EffectData): Unit? {
        // Passes the last rendered data, so this returns null or works on stale data until render
        // has stored something.
        return bgmResolver?.changeBgm(bgmEffectData, lastRenderData)
    }

    /**
     * 换媒体
     */
    fun changeClipData(clipsDataList: List<ClipsData>?) {
        templateEditor.changeClipData(clipsDataList)
    }

    /**
     * 改变音量
     */
    override fun changeVolume(clipVolume: Float, bgmVolume: Float) {
        // 如果音量不变，则不需要改变
        if (renderConfig.isVolumeEquals(bgmVolume, clipVolume)) {
            // Skipped when both volumes already match, so the editor is not called.
            return
        }
        // The config is updated before the editor call, so getRenderConfig already shows the new
        // volumes.
        renderConfig = renderConfig.copy(clipVolume, bgmVolume)
        templateEditor.changeVolume(clipVolume, bgmVolume)
    }

    /**
     * 创建导出器
     */
    override fun createExporter(): IExporter? {
        return exportResolver.createExporter()
    }

    /**
     * 创建导出器
     */
    override fun createExporter(data: RenderData, onReady: (exporter: IExporter?) -> Unit) {
        // This renderer is passed so the resolver can call back into it while preparing the
        // exporter.
        exportResolver.createExporter(data, this, onReady)
    }

    /**
     * 当前Bgm
     */
    override fun currentBGM(): EffectData? {
        return bgmResolver?.currentBGM()
    }

    /**
     * 导出封面
     */
    override fun exportCover(
        outPutPath: String,
        time: Long,
        flag: Boolean,
        index: Int,
        callback: ((Bitmap) -> Unit)?
    ) {
        // Uses the current render size from the config, so covers follow the latest
        // updateRenderSize.
        exportResolver.exportCover(
            outPutPath,
            iCutSession,
            renderConfig.renderSize,
            time,
            flag,
            index,
            callback
        )
    }

    /**
     * Bgm时长
     */
    override fun getBgmDurationUs(): Long {
        // The total duration is passed as a function so the resolver reads it when needed; the
        // result is 0 when there is no resolver.
        return bgmResolver?.getBgmDurationUs(this::getTotalDurationUs) ?: 0
    }

    /**
     * iCutSession
     */
    override fun getCutSession(): ICutSession {
        return iCutSession
    }

    /**
     * 模版编辑器
     */
    override fun getEditor(): TemplateEditor {
        return templateEditor
    }

    /**
     * 渲染配置
     */
    override fun getRenderConfig(): RenderConfig {
        return renderConfig
    }

    /**
     * 获取渲染大小
     */
    override fun getRenderSize(): Size {
        return renderConfig.renderSize
    }

    /**
     * 获取总时长
     */
    override fun getTotalDurationUs(): Long {
        return iCutSession.totalDurationUs
    }

    /**
     * BGM是否存在
     */
    override fun isBgmExist(): Boolean {
        return bgmResolver?.isBgmExist() ?: false
    }

    /**
     * 对最后一次渲染的参数重新渲染
     */
    fun reRender() {
        render(lastRenderData)
    }

    /**
     * 释放
     */
    override fun release() {
        // The retry timer is cancelled first so a pending re-render cannot run on a released
        // session.
        retryTimer?.cancel()
        retryTimer = null
        iCutSession.apply {
            unbindPlayer(player)
            release()
        }
        // Clears entity records kept for this session after it is released.
        EntityRecorder.clear(iCutSession)
    }

    /**
     * 渲染
     */
    override fun render(renderData: RenderData?) {
        // Null data does nothing and leaves lastRenderData unchanged.
        renderData ?: return

        // Clears state left by the previous render before the new clips and effects go in.
        TemplateRenderExt.reset(iCutSession, assemblyFactory)

        ICreateKit.checkTemplateJson()

        updateRenderConfig(renderData)

        // A fresh chain is built for each render, reading optimizeClipSize at this point, so
        // setNeedOptimizeClipSize affects the next render.
        val renderChain = ICreateRenderChain(iCutSession, assemblyFactory, renderConfig, optimizeClipSize)
        renderChain.applyClips(renderData.clips, renderData.clipVolumeUniform)
        renderChain.applyEffect(renderData.effects)
        // 同步刷新渲染链
        iCutSession.flushWithoutDelay(true)
        // Stored only after the flush, so reRender replays the last data that was fully applied.
        lastRenderData = renderData
    }

    /**
     * 设置是否优化剪辑尺寸
     */
    override fun setNeedOptimizeClipSize(optimizeClipSize: Boolean) {
        this.optimizeClipSize = optimizeClipSize
    }

    /**
     * 更新渲染大小
     */
    override fun updateRenderSize(size: Size) {
        // Changes the shared config object in place and pushes the size to the session.
        renderConfig.renderSize = size
        iCutSession.updateRenderSize(size)
    }

    /**
     * 渲染，渲染链就绪后回调；超时则重新渲染
     */
    fun render(renderData: RenderData?, maxTimeMs: Long = 0, alreadyPrepared: () -> Unit) {
        // Both start as null so the task can refer to itself and its timer when it fires.
        var timer: Timer? = null
        var timerTask: TimerTask? = null
        // With maxTimeMs at 0 or below no timer is made, and the callback waits for readiness with
        // no retry.
        if (maxTimeMs > 0) {
            timerTask = object : TimerTask() {
                override fun run() {
                    timer?.cancel()
                    timerTask?.cancel()
                    // The retry cancels this timer and runs the whole overload again, which
                    // schedules a new timer and replaces retryTimer.
                    render(renderData, maxTimeMs, alreadyPrepared)
                }
            }
            timer = Timer()
            retryTimer = timer
            timer.schedule(timerTask, maxTimeMs)
        }

        render(renderData)

        // The listener is set after render has run.
        iCutSession.setCutStatusListener(object : ICutStatusCallback{
            override fun onRenderChainReady() {
                // Readiness cancels the pending retry before the caller's callback runs, so no
                // re-render follows a successful one.
                timer?.cancel()
                timerTask?.cancel()
                alreadyPrepared()
            }

            override fun onLightEntityReload(entity: Entity?) {

            }
        })
    }
}
