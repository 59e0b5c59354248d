/*
 * Turns template data into session content. Clips become ClipSources inserted at index 0 of the
 * session, and effects become assemblies that write their entities into the session. Effects are
 * applied in a fixed type order. Then, unless disabled, a MediaAssembly transforms the clip
 * sources, with its noBackground flag set by whether any background effect exists. Building a clip
 * also records its source id and duration in TemplateRenderExt, and missing or placeholder clips
 * become silent photo clips made from a black frame asset.
 */
package com.tencent.icreate.render.resolver

import android.util.Log
import com.tencent.icreate.render.AssemblyFactory
import com.tencent.icreate.render.ICreateKit
import com.tencent.icreate.render.assembly.MediaAssembly
import com.tencent.icreate.render.ext.msToUs
import com.tencent.icreate.render.model.ClipsData
import com.tencent.icreate.render.model.EffectData
import com.tencent.icreate.render.model.RenderConfig
import com.tencent.icreate.render.utils.MediaUtils
import com.tencent.icreate.render.utils.TemplateRenderExt
import com.tencent.tavcut.core.TavCut
import com.tencent.tavcut.core.render.builder.light.model.ClipSource
import com.tencent.tavcut.core.session.ICutSession
import java.io.File
import java.util.Locale
import java.util.UUID
import org.light.lightAssetKit.components.TimeRange
import org.light.utils.FileUtils

/**
 * renderGlobalConfig supplies both the config passed to each effect assembly and the volume used
 * for original video. optimizeClipSize gates the final transform pass.
 */
class ICreateRenderChain(
    private val iCutSession: ICutSession,
    private val assemblyFactory: AssemblyFactory?,
    private val renderGlobalConfig: RenderConfig?,
    private val optimizeClipSize: Boolean = true,
) {
    
    companion object {
        const val TAG = "ICreateRenderChain"
        const val BLACK_FRAME = "black_frame_500_281.png"
    }
    
    /**
     * 应用片段数据
     * 创建ClipSource并设置到ICutSession
     */
    fun applyClips(clips: List<ClipsData>?, isOriginal: Boolean) {
        // Types 1, 2 and 4 load media and type 3 becomes a black placeholder. Any other type
        // yields a zero-length source, so the list keeps one entry per clip. A null list adds an
        // empty list.
        val clipSources = clips?.map { clip ->
            when (clip.type) {
                1, 2, 4 -> {
                    createSourceClip(clip, isOriginal)
                }
                3 -> createEmptyClip(clip)
                else -> ClipSource(duration = 0L)
            }
        }?.toMutableList() ?: mutableListOf()
        
        iCutSession.clipSourceOperator.addSource(0, clipSources, true)
    }
    
    /**
     * 应用贴纸、背景等特效
     * 使用 AssemblyFactory 处理各种特效类型
     */
    fun applyEffect(effects: List<EffectData>?) {
        // Effects whose type is outside the eight listed are dropped by the ordering and never
        // applied. Several effects of one type keep their input order.
        effectOrdered(effects).forEach { effect ->
            val assembly = assemblyFactory?.createEffectAssembly(
                effect.type,
                iCutSession,
                effect,
                renderGlobalConfig
            )
            assembly?.handleEntity()
        }
        optimizeClipSize(effects)
    }
    
    /**
     * 按类型排序，优先级：background > play > transition > lut > pageffect > sticker > bgm > sound
     */
    private fun effectOrdered(originals: List<EffectData>?): List<EffectData> {
        val ordered = mutableListOf<EffectData>()
        // Matching lowercases only the effect's type, so "Sticker" matches "sticker". An effect
        // with a null type matches nothing.
        val typeList = listOf(
            "background", "play", "transition", "lut", "pageffect", "sticker", "bgm", "sound"
        )
        typeList.forEach { type ->
            ordered.addAll(getEffectsByType(originals, type))
        }
        return ordered
    }
    
    private fun getEffectsByType(originals: List<EffectData>?, type: String): List<EffectData> {
        return originals?.filter {
            it.type?.lowercase(Locale.ROOT)
                .equals(type)
        } ?: emptyList()
    }
    
    /**
     * 处理片段源的尺寸变换
     * 存在背景特效时不移除空白
     */
    private fun optimizeClipSize(effects: List<EffectData>?) {
        if (optimizeClipSize) {
            // This comparison is exact-case, unlike effectOrdered. killEmpty is true when effects
            // is null or has no "background" entry.
            val killEmpty = effects?.any { it.type == "background" } != true
            MediaAssembly(
                iCutSession, EffectData(), noBackground = killEmpty
            ).handleClipsSourceTransform()
        }
    }
    
    /**
     * 创建片段源
     * 支持视频和图片类型
     */
    private fun createSourceClip(clip: ClipsData, isOriginal: Boolean): ClipSource {
        val clipPath = createClipPath(clip)
        // A missing file falls back to a black placeholder with the same time range, so the
        // timeline length does not change.
        if (!File(clipPath).exists()) {
            Log.d(TAG, "Target source:$clipPath is not exists.")
            return createEmptyClip(clip)
        }
        val durationUs = msToUs(clip.duration)
        // The range starts at srcStart and lasts for duration, both converted from ms with msToUs.
        val clipTimeRange = TimeRange(msToUs(clip.srcStart), durationUs)
        val clipVolume = clipVolume(isOriginal, clip)
        // MediaUtils.checkSourceIsImage decides between a photo and a video source from the path.
        // Either way, speed is forced to 1 and volume comes from clipVolume. The apply block then
        // records the clip id against the new sourceId, or an empty string if that is null, and
        // saves the duration under the clip type.
        return if (MediaUtils.checkSourceIsImage(clipPath)) {
            TavCut.getClipSourceCreator().createPhotoClipSource(clipPath, clipTimeRange)
        } else {
            TavCut.getClipSourceCreator().createVideoClipSource(clipPath, clipTimeRange)
        }.copy(speed = 1f, volume = clipVolume).apply {
            // 保存sourceId和clipId的映射
            TemplateRenderExt.saveSourceIdMapping(clip.id, sourceId ?: "")
            TemplateRenderExt.saveClipDuration(clip.type, durationUs)
        }
    }
    
    /**
     * 创建源裁剪路径
     * 支持绝对路径和相对路径
     */
    private fun createClipPath(clip: ClipsData): String {
        // A srcId with a dot but no slash, such as "a.mp4", is resolved through getSourcePath. One
        // with both, such as "/sdcard/a.mp4", is used as it is. One with no dot is logged as
        // unknown and still resolved through getSourcePath.
        var clipPath = clip.srcId
        if (clipPath.contains(".")) {
            if (!clipPath.contains("/")){
                clipPath = TemplateRenderExt.getSourcePath(clip.srcId)
            }
            // 有可能直接是绝对路径，如果是相对素材路径，则进行转换
        } else {
            Log.e(TAG, "Unknown clip source.")
            clipPath = TemplateRenderExt.getSourcePath(clip.srcId)
        }
        return clipPath
    }
    
    /**
     * 计算片段音量
     * 原始视频使用渲染配置音量，非原始视频使用片段自身音量
     */
    private fun clipVolume(isOriginal: Boolean, clip: ClipsData): Float {
        // When isOriginal is true, the global videoVolume is used, defaulting to 1 when the config
        // or the value is null.
        return if (isOriginal) {
            // 渲染原始视频，使用渲染配置的指定音量
            renderGlobalConfig?.videoVolume ?: 1f
        } else {
            clip.volume
        }
    }
    
    /**
     * 创建空白片段源
     * 用于占位或缺失资源的情况
     */
    private fun createEmptyClip(clip: ClipsData): ClipSource {
        // Each placeholder gets a random UUID as its path key and the black frame bytes loaded
        // from assets. Its volume is 0, so it is silent.
        return TavCut.getClipSourceCreator().createPhotoClipSource(
            UUID.randomUUID().toString(),
            FileUtils.loadAssetsByteArray(ICreateKit.context, BLACK_FRAME),
            TimeRange(msToUs(clip.srcStart), msToUs(clip.duration))
        ).copy(volume = 0f)
    }
}
