/*
 * Applies play effects by editing the session's clip list instead of adding an entity, so
 * createEntity returns an empty one. handleEntity dispatches on the effect id: "0" and "1" go
 * through handleSpeed, "3" through handleReplay, and any other id does nothing. handleSpeed splits
 * the clip under the start time and changes the speed of the middle piece, or falls back to
 * handleFreeze, which inserts a one-frame copy stretched into a still. Both pass the new piece to
 * an optional callback, which handleReplay uses to rebuild the clip order.
 */
package com.tencent.icreate.render.assembly

import android.util.Log

import com.tencent.icreate.render.ICreateKit
import com.tencent.icreate.render.ext.msToUs
import com.tencent.icreate.render.model.EffectData
import com.tencent.tavcut.core.render.builder.light.model.ClipSource
import com.tencent.tavcut.core.session.ICutSession

import org.light.lightAssetKit.Entity

class PlayEffectAssembly(iCutSession: ICutSession, effectData: EffectData) : EffectAssembly(iCutSession, effectData) {

    /**
     * Times are converted from milliseconds to microseconds once, at construction.
     */
    private val startUs = effectData.start.msToUs()
    private val replayStartUs = effectData.replayStart.msToUs()
    private val speed = effectData.speed
    private val durationUs = effectData.duration.msToUs()

    private fun adjustSpeedClipVolume(targetClipIndex: Int) {
        // Volume is changed only when the render strategy asks for it.
        if (!ICreateKit.renderStrategy().needAdjustPlayEffectVolume()) {
            return
        }
        val volume = ICreateKit.renderStrategy().playEffectVolume()
        iCutSession.getClipSourceOperator().setOriginVolumeForClip(targetClipIndex, volume)
        Log.d(TAG, "Change clip's volume at index:$targetClipIndex into $volume")
    }

    /**
     * @param fps 冻帧表现为从startUs位置 以fps为速率播放 端效果为定格, 与传统fps逻辑并不一样
     */
    private fun handleFreeze(
        startUs: Long,
        fps: Long,
        doAction: ((sourceCopy: ClipSource?, originSpeed: Float?, targetClipIndex: Int) -> Unit)? = null
    ) {
        // clipIn is the offset of startUs inside the clip at index. When no clip covers that time,
        // nothing changes.
        findSourceIndexByTime(startUs)?.let { (index, clipIn) ->
            val sourceAtIndex = getTargetClip(index) // 拿到指定时间下的clip素材信息

            // The frozen copy is built from the data this split returns, so a null result skips
            // the insertion.
            val updateData = iCutSession.getClipSourceOperator().splitSource(index, clipIn)
            val playEffectFPS = 1.0 / fps.toFloat() // fps速度下 每一帧素材的时间

            // 取指定时间的一帧作为视频帧 播放一帧号变速到一定时长展示定格效果
            updateData?.copy(
                fps = 1,
                time = playEffectFPS.toFloat(),
                soundPropertyData = 0f,
                assetIn = clipIn
            )?.let { sourceCopy ->
                iCutSession.getClipSourceOperator()
                        .addSource(index + 1, mutableListOf(sourceCopy))
                doAction?.invoke(sourceCopy, sourceAtIndex?.speed, index + 1)
            }
        }
    }

    private fun handleReplay() {
        // The callback receives the slowed piece together with the speed the clip had before.
        handleSpeed("3", replayStartUs, durationUs, speed) { sourceCopy, originSpeed, targetIndex ->
            sourceCopy?.copy(time = originSpeed ?: 1f)?.let {
                // The piece is restored to the original speed (1 when unknown) before the lookup
                // below runs. startUs is therefore resolved on the already edited timeline, and
                // the slowed piece is then inserted at startUs.
                iCutSession.getClipSourceOperator().replaceSource(targetIndex, it)
                findSourceIndexByTime(startUs)?.let { (index, clipIn) ->
                    iCutSession.getClipSourceOperator().splitSource(index, clipIn)
                    iCutSession.getClipSourceOperator().addSource(index + 1, mutableListOf(sourceCopy))
                }
            }
        }
    }

    private fun handleSpeed(
        speedType: String,
        startUs: Long,
        durationUs: Long,
        speed: Float,
        doAction: ((source: ClipSource?, originSpeed: Float?, targetClipIndex: Int) -> Unit)? = null
    ) {
        // Id "0" always fails this check, so it always freezes; a zero speed also freezes.
        if (speedType != "0" && speed != 0f) {

            // Example: 2,000,000 us at speed 0.5 covers 1,000,000 us of source after clipIn.
            val speedDurationUs = (durationUs * speed).toLong()
            val speedStartUs = startUs

            findSourceIndexByTime(speedStartUs)?.let { (index, clipIn) ->

                val sourceAtIndex = getTargetClip(index)?.speed

                // The two splits isolate the effect range as the piece at index + 1, which is the
                // one whose speed and volume change.
                iCutSession.getClipSourceOperator().splitSource(index, clipIn)
                iCutSession.getClipSourceOperator()
                        .splitSource(index + 1, clipIn + speedDurationUs)

                iCutSession.getClipSourceOperator().adjustSourceSpeed(index + 1, speed)

                adjustSpeedClipVolume(index + 1)

                // The piece is read after the speed change, so the callback sees it with its new
                // speed.
                val sourceCopy = getTargetClip(index + 1)
                doAction?.invoke(sourceCopy, sourceAtIndex, index + 1)
            }
            return
        }
        // durationUs is passed here as the fps argument.
        handleFreeze(startUs, durationUs, doAction)
    }

    override fun createEntity(): Entity {
        return Entity()
    }

    override fun handleEntity() {
        when (effectData.id) {
            "0" -> {
                handleSpeed(effectData.id, startUs, durationUs, speed)
            }

            "1" -> {
                handleSpeed(effectData.id, startUs, durationUs, speed)
            }

            "3" -> {
                handleReplay()
            }
        }
    }

    companion object {
        private const val TAG = "PlayEffectAssembly"
    }
}
