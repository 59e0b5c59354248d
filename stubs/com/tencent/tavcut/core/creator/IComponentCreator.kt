// Stand-in for the TavCut render SDK's component factory: it makes the Light components that the
// render SDK puts into entities.
package com.tencent.tavcut.core.creator

import org.light.lightAssetKit.components.AudioSource
import org.light.lightAssetKit.components.CustomGraph
import org.light.lightAssetKit.components.EntityIdentifier
import org.light.lightAssetKit.components.LutFilter
import org.light.lightAssetKit.components.PAGAsset
import org.light.lightAssetKit.components.ReplaceItem
import org.light.lightAssetKit.components.Script
import org.light.lightAssetKit.components.SingleMedia
import org.light.lightAssetKit.components.TimeOffset
import org.light.lightAssetKit.components.Transition
import org.light.lightAssetKit.enums.PAGScaleMode

interface IComponentCreator {
    fun createEntityIdentifier(name: String) = EntityIdentifier(name)
    fun createTimeOffset(offset: Long, duration: Long) = TimeOffset(offset, duration)
    fun createAudioSource(src: String, volume: Float, speed: Float) = AudioSource(src, volume, speed)
    fun createPAGAsset(src: String, replacement: List<ReplaceItem>, scaleMode: PAGScaleMode) = PAGAsset(src, replacement, scaleMode)
    fun createLutFilter(src: String, intensity: Float) = LutFilter(src, intensity)
    fun createCustomGraph(src: String) = CustomGraph(src)
    fun createScript(src: String) = Script(src)
    fun createSingleMedia(clipIndex: Int, sourceId: String) = SingleMedia(clipIndex, sourceId)
    fun createTransition(src: String, durationUs: Long, firstTrack: Int, secondTrack: Int) =
        Transition(src, durationUs, firstTrack, secondTrack)
}
