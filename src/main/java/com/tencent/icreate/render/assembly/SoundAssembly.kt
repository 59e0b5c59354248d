/*
 * Builds a background-music entity for a sound effect. The audio file is trimmed from assetStart
 * for the effect's duration, given its volume and speed, and placed at start on the timeline.
 * handleEntity adds the entity to the session as BGM, and every created entity is also recorded
 * for getBgmEntityList.
 */
package com.tencent.icreate.render.assembly

import com.tencent.icreate.render.ext.msToUs
import com.tencent.icreate.render.model.EffectData
import com.tencent.tavcut.core.TavCut
import com.tencent.tavcut.core.session.ICutSession

import org.light.lightAssetKit.Entity
import org.light.lightAssetKit.components.TimeRange
import org.light.lightAssetKit.enums.AudioSourceType

class SoundAssembly(iCutSession: ICutSession, effectData: EffectData) : EffectAssembly(iCutSession, effectData) {

    private var soundEntityList = mutableListOf<Entity>()

    override fun createEntity(): Entity {
        val soundFilePath = getSourcePath(effectData.id)
        val audioInputSource = TavCut.getInputSourceCreator().createAudioClipData(
            soundFilePath,
            TimeRange(effectData.assetStart.msToUs(), effectData.duration.msToUs())
        )
        val audioSource = TavCut.getComponentCreator().createAudioSource(audioInputSource.key, effectData.volume, effectData.speed)
        val identifier = TavCut.getComponentCreator().createEntityIdentifier(effectData.id.toString())
        val timeOffset = TavCut.getComponentCreator().createTimeOffset(effectData.start.msToUs(), effectData.duration.msToUs())
        return TavCut.getEntityCreator().createEntity(identifier.name, listOf(audioSource, identifier, timeOffset)).apply {
            // The type is set after the entity is built, on the same component instance passed
            // into it.
            audioSource.audioSourceType = AudioSourceType.BGM
            iCutSession.addInputSource(audioInputSource)
            // Each createEntity call appends to the list, so calling it outside handleEntity also
            // grows the list.
            soundEntityList.add(this)
        }
    }

    override fun handleEntity() {
        iCutSession.addBgm(createEntity())
    }

    /**
     * Returns the internal mutable list itself, so entities created later show up in it.
     */
    fun getBgmEntityList(): List<Entity> = soundEntityList
}
