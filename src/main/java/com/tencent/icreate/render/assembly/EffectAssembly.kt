/*
 * Base for assemblies that turn one EffectData into entities on an ICutSession. Subclasses
 * implement handleEntity to build and add their entities, and they use the helpers here for
 * timeline maths over the session's clips, whose lengths are divided by speed to get playback
 * time. Render size is read once at construction and total duration once on first use, so later
 * clip changes are not seen by either.
 */
package com.tencent.icreate.render.assembly

import com.tencent.icreate.render.edit.EntityRecorder
import com.tencent.icreate.render.ext.msToUs
import com.tencent.icreate.render.model.EffectData
import com.tencent.icreate.render.utils.TemplateRenderExt
import com.tencent.tavcut.core.render.builder.light.model.ClipSource
import com.tencent.tavcut.core.session.ICutSession
import org.light.lightAssetKit.Entity
import org.light.lightAssetKit.components.Size

abstract class EffectAssembly(
    val iCutSession: ICutSession,
    val effectData: EffectData
) {

    abstract fun handleEntity()

    protected abstract fun createEntity(): Entity?

    protected var renderSize: Size

    init {
        renderSize = getRenderSizeInternal()
    }

    private fun getRenderSizeInternal(): Size {
        // Falls back to 1280x720 when the session has no render model or painting.
        return iCutSession.renderModel?.painting?.renderSize ?: Size(1280, 720) // 默认16:9
    }

    /**
     * Sums the playback length of each clip; the first clip whose end passes time gives its index
     * and the position inside the asset. Example: clips of 4 s at speed 1 and 6 s at speed 2, time
     * 5 s: the second clip ends at 7 s, so the position is 6 s - 2 s*2 = 2 s plus startOffset.
     * Returns null past the end.
     */
    protected fun findSourceIndexByTime(time: Long): Pair<Int, Long>? {
        return iCutSession.renderModel?.clipsAssets?.let {
            var totalAssetDuration = 0L
            for (index in it.indices) {
                val asset = it[index]
                val speed = asset.speed ?: 1F // speed如果为null，默认1.0
                totalAssetDuration = (totalAssetDuration + asset.duration / speed).toLong()
                if (totalAssetDuration > time) {
                    val assetTime = asset.duration - ((totalAssetDuration - time) * speed.toDouble()).toLong() + asset.startOffset!!
                    return index to assetTime
                }
            }
            null
        }
    }

    protected val totalDurationUs: Long by lazy {
        initTotalDurationUs()
    }

    /**
     * 所有片段的总时长,us
     */
    private fun initTotalDurationUs(): Long {
        var totalDurationUs = 0L
        iCutSession.renderModel?.clipsAssets?.let {
            for (source in it) {
                val speed = source.speed ?: 1F // speed如果为null，默认1.0
                // The sum is truncated to Long after each clip, so fractional microseconds are
                // dropped.
                totalDurationUs = (totalDurationUs + source.duration / speed).toLong()
            }
        }
        return totalDurationUs
    }

    /**
     * 获取素材路径
     */
    open fun getSourcePath(id: String?) = TemplateRenderExt.getSourcePath(id)

    protected fun getTargetClip(index: Int): ClipSource? {
        val clipsAssets = iCutSession.renderModel?.clipsAssets
        // Also null when the session has no clips.
        return if (index >= clipsAssets?.size ?: 0) null else clipsAssets?.get(index)
    }

    /**
     * 开始的时间大于总时长，返回0
     * 结束的时间大于总时长，返回总时长-开始时间
     * 结束时间小于总时长，返回设置的duration
     */
    protected val effectRealDurationUs: Long get() {
        val startUs = msToUs(effectData.start)
        val durationUs = msToUs(effectData.duration)
        // Example: total 10 s, start 8 s and duration 5 s give 2 s; a start of 12 s gives 0.
        if ((totalDurationUs - startUs) < 0) {
            return 0
        }
        return if (startUs + durationUs > totalDurationUs) {
            totalDurationUs - startUs
        } else {
            durationUs
        }
    }

    /**
     * Registers the entity with EntityRecorder for this session under key.
     */
    protected fun onEntityCreated(key: String, entity: Entity) {
        EntityRecorder.addEntity(iCutSession, key, entity)
    }
}
