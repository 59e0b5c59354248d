// Stand-in for the TavCut render SDK's clip editing: it inserts, replaces, splits and retimes the
// clips of the session's render model.
package com.tencent.tavcut.core.operator

import com.tencent.tavcut.core.render.builder.light.model.ClipSource
import com.tencent.tavcut.core.render.builder.light.model.RenderModel

/** Whether inserted copies shorten the clips around them; this stand-in never shortens them. */
open class DefaultCopiedSourceInsertedStrategy {
    open fun modifyClipsDuration(): Boolean = true
}

class ClipSourceOperator internal constructor(private val model: () -> RenderModel?) {
    private var strategy: DefaultCopiedSourceInsertedStrategy? = null

    fun registerClipSourceOperationStrategy(strategy: DefaultCopiedSourceInsertedStrategy) {
        this.strategy = strategy
    }

    /** Inserts at index; replaceAll first drops the clips there were. */
    fun addSource(index: Int, sources: MutableList<ClipSource>, replaceAll: Boolean = false) = edit {
        if (replaceAll) clear()
        addAll(index.coerceAtMost(size), sources)
    }

    fun updateSource(index: Int, source: ClipSource) = edit { if (index in indices) set(index, source) }

    fun replaceSource(index: Int, source: ClipSource) = updateSource(index, source)

    fun setOriginVolumeForClip(index: Int, volume: Float) = edit { if (index in indices) set(index, get(index).copy(volume = volume)) }

    fun adjustSourceSpeed(index: Int, speed: Float) = edit { if (index in indices) set(index, get(index).copy(speed = speed)) }

    /**
     * Cuts the clip at index where its source reaches assetTimeUs; the part after the cut follows it
     * at index + 1 and is returned. Null when that time is not inside the clip.
     */
    fun splitSource(index: Int, assetTimeUs: Long): ClipSource? {
        val clip = model()?.clipsAssets?.getOrNull(index) ?: return null
        val head = assetTimeUs - (clip.startOffset ?: 0L)
        if (head <= 0 || head >= clip.duration) {
            return null
        }
        val tail = clip.copy(startOffset = assetTimeUs, duration = clip.duration - head)
        edit {
            set(index, clip.copy(duration = head))
            add(index + 1, tail)
        }
        return tail
    }

    private fun edit(change: MutableList<ClipSource>.() -> Unit) {
        model()?.let { it.clipsAssets = it.clipsAssets.toMutableList().apply(change) }
    }
}
