/*
 * Lays an effect's background music along the timeline as one or more repeated audio entities.
 * handleEntity or setBgmData resolves the asset path, then the private setBgmData works out how
 * many repeats fill the effect span, cut at the timeline end, and calls addOneBgm once per repeat.
 * bgmKeyList and bgmEntityList hold what was added, so the next call first removes it from the
 * session and can swap tracks in place.
 */
package com.tencent.icreate.render.assembly

import com.tencent.icreate.render.ext.msToUs
import com.tencent.icreate.render.model.EffectData
import com.tencent.icreate.render.model.RenderConfig
import com.tencent.tavcut.core.TavCut
import com.tencent.tavcut.core.session.ICutSession
import com.tencent.videocut.utils.TimeUtils
import com.tencent.videocut.utils.VideoUtils
import org.light.lightAssetKit.Entity
import org.light.lightAssetKit.components.TimeRange
import org.light.lightAssetKit.components.VolumeEffect
import org.light.lightAssetKit.enums.AudioSourceType

class BgmAssembly(
    iCutSession: ICutSession,
    effectData: EffectData,
    private val renderGlobalConfig: RenderConfig?
) : EffectAssembly(iCutSession, effectData) {

    companion object {
        /**
         * Repeats that would play for less than this (1 s in µs) are skipped in addOneBgm.
         */
        const val MINI_CYCLE_DURATION_US = 1000000 // 1秒
    }

    private var modifiedEffectData = effectData // 一次修改
    private val bgmKeyList = ArrayList<String>()
    val bgmEntityList: MutableList<Entity> = ArrayList()

    override fun handleEntity() {
        setBgmData(effectData)
    }

    fun currentEffectData(): EffectData = modifiedEffectData

    /**
     * Keeps the original start, duration and other fields and takes only id, url and assetStart
     * from the new data. It then rebuilds every entity and returns the merged data, which
     * currentEffectData also returns.
     */
    fun setBgmData(newBgmEffectData: EffectData): EffectData {
        val localModifiedEffectData = effectData.copy(
            id = newBgmEffectData.id,
            url = newBgmEffectData.url,
            assetStart = newBgmEffectData.assetStart
        )
        this.modifiedEffectData = localModifiedEffectData
        setBgmData(
            getSourcePath(localModifiedEffectData.id),
            TimeUtils.msToUs(localModifiedEffectData.assetStart)
        )
        return this.modifiedEffectData
    }

    private fun setBgmData(sourcePath: String, startUs: Long = 0L) {
        // Removes the entities from any earlier call first, so repeated calls replace tracks
        // rather than stack them.
        resetSaveData()
        var assetMediaDurationMs = VideoUtils.getDurationUs(sourcePath) - startUs
        val effectDurationUs = msToUs(effectData.duration)
        var effectDurationUsInternal = effectDurationUs
        // Cuts the span at the timeline end: start 8 s, duration 5 s and total 10 s give 2 s.
        if (msToUs(effectData.start) + effectDurationUs > totalDurationUs) {
            effectDurationUsInternal = totalDurationUs - msToUs(effectData.start)
        }
        var bgmRepeatTimesInternal = 0.9999
        // Example: 4 s of audio after startUs under a 10 s span gives 2.5 repeats. A longer asset
        // is cut to the span, and 0.9999 gives one slightly shortened play.
        if (assetMediaDurationMs < effectDurationUsInternal) {
            bgmRepeatTimesInternal = effectDurationUsInternal * 1.0 / assetMediaDurationMs
        } else {
            assetMediaDurationMs = effectDurationUsInternal
        }
        var cycles = bgmRepeatTimesInternal
        // A zero-length asset divides to infinity, so cycles is reset to 0 and the loop runs once.
        if (bgmRepeatTimesInternal == Double.POSITIVE_INFINITY) {
            cycles = 0.0
        }
        for (i in Math.floor(cycles).toInt() downTo 0) {
            // index runs from 0 up to floor(cycles), so 2.5 gives repeats 0, 1 and 2.
            val index = Math.floor(cycles).toInt() - i
            addOneBgm(index, cycles, modifiedEffectData, sourcePath, startUs, assetMediaDurationMs)
        }
    }


    private fun addOneBgm(
        index: Int,
        cycles: Double,
        data: EffectData,
        sourcePath: String,
        startUs: Long = 0L,
        duration: Long
    ) {
        var durationInternal = 0L

        val remain = cycles - index
        // remain is how much of the asset this repeat plays. For 2.5 cycles, repeats 0 and 1 play
        // in full and repeat 2 plays half.
        durationInternal = if (remain > 1) {
            duration
        } else {
            (duration * remain).toLong()
        }
        if (durationInternal < MINI_CYCLE_DURATION_US) {
            return
        }

        // The clip range covers the full duration from startUs; the shorter durationInternal is
        // applied through the time offset below.
        val cutPAsset = TavCut.inputSourceCreator.createAudioClipData(
            sourcePath,
            TimeRange(startUs, duration)
        )
        bgmKeyList.add(cutPAsset.key)

        // Only a repeat with remain under 1 fades out when trailoff is set.
        val audioSource = if (data.trailoff && cycles - index < 1) {
            val volumeEffect = VolumeEffect().apply {
                // The fade covers the last trailoffDuration of this repeat, or all of it if the
                // repeat is shorter. It goes from the global bgm volume (1.0 without a config) to
                // trailoffEndVolume.
                this.duration =
                    if (durationInternal > msToUs(data.trailoffDuration)) msToUs(data.trailoffDuration) else durationInternal
                this.start = renderGlobalConfig?.bgmVolume ?: 1.0f
                this.end = data.trailoffEndVolume
                this.startOffset = if (durationInternal > msToUs(data.trailoffDuration)) {
                    durationInternal - msToUs(data.trailoffDuration)
                } else {
                    0
                }
            }
            TavCut.componentCreator.createAudioSource(
                cutPAsset.key,
                renderGlobalConfig?.bgmVolume ?: 1.0f,
                data.speed
            ).apply {
                this.volumeEffects = listOf(volumeEffect)
            }
        } else {
            TavCut.componentCreator.createAudioSource(
                cutPAsset.key,
                renderGlobalConfig?.bgmVolume ?: 1.0f,
                data.speed
            )
        }.apply {
            this.audioSourceType = AudioSourceType.BGM
        }

        val identification =
            TavCut.componentCreator.createEntityIdentifier(data.id.toString())
        // Repeat n starts n full asset lengths after the effect start: with 4 s repeats from 2 s,
        // repeat 2 begins at 10 s.
        val offset = msToUs(data.start) + duration * index
        val offsetEffectComponent = TavCut.componentCreator.createTimeOffset(
            offset,
            durationInternal
        )
        val entity = TavCut.entityCreator.createEntity(
            identification.name,
            listOf(audioSource, identification, offsetEffectComponent)
        )
        // Recorded under the audioId of the constructor's effectData, not the merged data.
        onEntityCreated(effectData.ext.audioId, entity)
        iCutSession.addInputSource(cutPAsset)
        iCutSession.addBgm(entity)
        bgmEntityList.add(entity)
    }

    private fun resetSaveData() {
        bgmKeyList.forEach { iCutSession.removeInputSource(it) }
        bgmEntityList.forEach { iCutSession.removeEntity(it) }
        bgmEntityList.clear()
        bgmKeyList.clear()
    }

    override fun createEntity(): Entity {
        return Entity()
    }
}
