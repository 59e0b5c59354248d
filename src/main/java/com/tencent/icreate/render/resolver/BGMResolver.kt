/*
 * Manages the one background-music effect of a cut session. It reads the current BGM from the
 * assembly factory and caps its length at the video length. To change the music it either creates
 * a new BGM assembly or swaps the data of the existing one. Both paths push entities into the
 * session, flush it, seek to zero and write a new effects list back into the render data. With a
 * null factory, every query reports no BGM and a zero duration.
 */
package com.tencent.icreate.render.resolver

import com.tencent.icreate.render.AssemblyFactory
import com.tencent.icreate.render.assembly.BgmAssembly
import com.tencent.icreate.render.edit.EntityRecorder
import com.tencent.icreate.render.model.EffectData
import com.tencent.icreate.render.model.RenderData
import com.tencent.tavcut.core.session.ICutSession
import com.tencent.videocut.utils.TimeUtils

class BGMResolver(
    private val iCutSession: ICutSession,
    private val assemblyFactory: AssemblyFactory?
) {

    fun isBgmExist(): Boolean = assemblyFactory?.findSingleBgmAssembly() != null

    fun currentBGM(): EffectData? {
        return assemblyFactory?.findSingleBgmAssembly()?.currentEffectData()
    }

    /**
     * The BGM duration in ms is converted with TimeUtils.msToUs and capped at the video duration.
     * For example, a converted 90,000,000 against a 60,000,000 video returns 60,000,000. A missing
     * BGM gives 0.
     */
    fun getBgmDurationUs(getVideoDuration: () -> Long): Long {
        val duration = assemblyFactory?.findSingleBgmAssembly()?.effectData?.duration ?: 0
        val durationUs = TimeUtils.msToUs(duration)
        val videoDuration = getVideoDuration.invoke()
        return if (durationUs > videoDuration) videoDuration else durationUs
    }

    /**
     * With a null factory this takes the add path. No assembly is created there, but the render
     * data still gains a copy of the effect.
     */
    fun changeBgm(effectData: EffectData, renderData: RenderData?) {
        val singleBgmAssembly = assemblyFactory?.findSingleBgmAssembly()
        if (singleBgmAssembly == null) {
            addNewBgm(effectData, renderData)
        } else {
            updateBgm(effectData, renderData, singleBgmAssembly)
        }
    }

    /**
     * 添加一个新的bgm
     */
    private fun addNewBgm(effectData: EffectData, renderData: RenderData?) {
        val assembly = assemblyFactory?.createEffectAssembly(effectData.type, iCutSession, effectData, null)
        assembly?.handleEntity()
        iCutSession.flush()
        iCutSession.seek(0)
        // The effects list is copied before the add, so the original list object is left
        // untouched. A null effects list stays null.
        val newEffects = renderData?.effects?.toMutableList()
        newEffects?.add(effectData.copy())
        renderData?.effects = newEffects
    }

    /**
     * 替换已有bgm
     */
    private fun updateBgm(effectData: EffectData, renderData: RenderData?, bgmAssembly: BgmAssembly) {
        val newEffects = renderData?.effects?.toMutableList()
        // Only the first effect whose type is exactly "bgm" is replaced. Its session entity is
        // looked up by its audioId and removed before the new data is set.
        val oldBgmData = newEffects?.find { it.type == "bgm" }
        // 销毁老的数据
        if (oldBgmData != null) {
            newEffects?.remove(oldBgmData)
            val entity = EntityRecorder.findEntity(iCutSession, oldBgmData.ext.audioId)
            entity?.let { iCutSession.removeEntity(it) }
        }
        // 创建新的bgm
        val newBgm = bgmAssembly.setBgmData(effectData)
        iCutSession.flush()
        iCutSession.seek(0)
        // 沿用传入数据的名称
        newBgm.name = effectData.name
        newEffects?.remove(oldBgmData)
        newEffects?.add(newBgm)
        renderData?.effects = newEffects
    }
}
