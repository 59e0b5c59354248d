/*
 * Builds a PAG asset component whose image layers are filled with video clips and followed by a
 * filter replacement slot. createPAGComponent parses the PAG file, gathers replace items from
 * frameReplaceItem and wraps them in an asset scaled with Zoom. For each image layer in
 * effectData, addVideoClipData registers a new video clip input source on iCutSession and returns
 * that source's key, which the item uses as its src.
 */
package com.tencent.icreate.render.assembly

import com.tencent.icreate.render.model.EffectData
import com.tencent.tavcut.core.TavCut
import com.tencent.tavcut.core.render.builder.light.model.pag.PagEffectData
import com.tencent.tavcut.core.session.ICutSession
import java.util.UUID
import org.light.lightAssetKit.Entity
import org.light.lightAssetKit.components.Component
import org.light.lightAssetKit.components.Rect
import org.light.lightAssetKit.components.ReplaceItem
import org.light.lightAssetKit.components.TimeRange
import org.light.lightAssetKit.enums.PAGScaleMode
import org.light.lightAssetKit.enums.ReplaceType
import org.light.lightAssetKit.enums.ScaleMode

class PipEffectAssembly(iCutSession: ICutSession, effectData: EffectData) : PagEffectAssembly(iCutSession, effectData) {

    override fun createPAGComponent(pagPath: String, id: String): Component? {
        // If the file cannot be parsed, no replace items are built, so no clips are added to the
        // session and null is returned.
        TavCut.parsePAGFile(pagPath)?.let {
            val result = arrayListOf<ReplaceItem>()
            result.addAll(frameReplaceItem(it))
            return TavCut.getComponentCreator().createPAGAsset(
                id,
                result,
                PAGScaleMode.Zoom
            )
        }
        return null
    }

    fun frameReplaceItem(pagData: PagEffectData): MutableList<ReplaceItem> {
        // Each image layer is replaced by a video clip of its key, followed by a filter replacement item
        val resultList = effectData.layers?.images?.map { layerModel ->
            val videoSourcePath = addVideoClipData(layerModel.key)
            ReplaceItem().apply {
                index = layerModel.index
                sourceIndex = layerModel.index
                replaceType = ReplaceType.Image
                interactive = false
                src = videoSourcePath
                scaleMode = ScaleMode.Zoom
            }
        } ?: emptyList()
        // map yields a read-only list, so it is copied before the filter item is appended; with
        // two image layers the result holds three items, filter last.
        val finalResultList = resultList.toMutableList()
        val item = ReplaceItem().apply {
            index = 0
            replaceType = ReplaceType.FilterReplacement
            interactive = false
            scaleMode = ScaleMode.LetterBox
        }
        finalResultList.add(item)
        return finalResultList
    }

    override fun createEntity(): Entity {
        return super.createEntity()
    }

    private fun addVideoClipData(fileKey: String?): String {
        // A null or empty key yields an empty src, and no input source is added.
        val videoFrameKey = fileKey?.ifEmpty {
            return ""
        } ?: return ""
        // A random UUID gives each call its own clip, even when two layers share the same key.
        val videoInputSource = TavCut.getInputSourceCreator().createVideoClipData(
            UUID.randomUUID().toString(),
            getSourcePath(videoFrameKey),
            TimeRange(0L, 0L),
            Rect(0f, 0f, 0f, 0f)
        )
        iCutSession.addInputSource(videoInputSource)
        return videoInputSource.key
    }

    override fun handleEntity() {
        super.handleEntity()
    }
}
