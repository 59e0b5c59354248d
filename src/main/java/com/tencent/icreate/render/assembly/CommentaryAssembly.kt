/*
 * Builds commentary on the timeline: each audio layer becomes background music through its own
 * BgmAssembly, and each subtitle becomes a PAG text entity. Layer start times are relative to the
 * effect and are shifted by effectData.start before use. A text entity reaches the session only
 * when the PAG file parses and the subtitle starts within the total timeline length. When no PAG
 * component can be built, the shared emptyEntity is returned in its place.
 */
package com.tencent.icreate.render.assembly

import com.tencent.icreate.render.ext.msToUs
import com.tencent.icreate.render.model.EffectData
import com.tencent.icreate.render.model.LayerModel
import com.tencent.icreate.render.model.RenderConfig
import com.tencent.tavcut.core.TavCut
import com.tencent.tavcut.core.render.builder.light.model.InputSource
import com.tencent.tavcut.core.session.ICutSession
import org.light.lightAssetKit.Entity
import org.light.lightAssetKit.components.Component
import org.light.lightAssetKit.enums.PAGScaleMode

class CommentaryAssembly(
    iCutSession: ICutSession,
    effectData: EffectData,
    private val renderGlobalConfig: RenderConfig?
) : StickerAssembly(iCutSession, effectData) {

    /**
     * 处理时间轴数据
     */
    override fun handleEntity() {
        handleAudios()
        handSubtitles()
    }

    /**
     * 字幕
     */
    private fun handSubtitles() {
        effectData.layers?.subtitles?.forEach {
            // Example: an effect start of 2000 ms plus a subtitle start of 500 ms puts the text at
            // 2500 ms.
            val start = effectData.start + it.start
            // Each subtitle gets a copy of effectData whose text layers all carry that subtitle's
            // value.
            val newData = effectData.copy(layers = effectData.layers?.copy(texts = createTextLayers(it.value)))
            val entity = createTextEntity(newData, start, it.duration)
            // Identity check against the lazy value returned when no PAG component could be built.
            if (entity !== emptyEntity) {
                addTextEntity(entity, start)
            }
        }
    }

    /**
     * 音频
     */
    private fun handleAudios() {
        effectData.layers?.audios?.forEach {
            // The BgmAssembly is not kept, so nothing here removes its entities again.
            val bgmAssembly = BgmAssembly(
                iCutSession,
                it.copy(start = effectData.start + it.start),
                renderGlobalConfig
            )
            bgmAssembly.handleEntity()
        }
    }

    private fun createTextLayers(text: String?): List<LayerModel> {
        val layers = effectData.layers?.texts
        // With no text layers to copy, a single layer starting at 0 holds the text.
        if (layers.isNullOrEmpty()) {
            return listOf(LayerModel(start = 0, value = text))
        }

        return layers.map {
            it.copy(value = text)
        }
    }

    private fun createTextEntity(data: EffectData, startMs: Int, durationMs: Int): Entity {
        val path = getSourcePath(data.id)
        val pagAsset: InputSource = TavCut.inputSourceCreator.createPagAsset(path)
        val pagComponent = createPAGComponent(path, pagAsset.key, data.layers?.texts)

        // The input source is added only when the component exists; when it is null, the pagAsset
        // created above is not added.
        if (pagComponent != null) {
            //id
            val identification = TavCut.componentCreator.createEntityIdentifier(data.id.toString())
            //offset
            val offsetEffectComponent = TavCut.componentCreator.createTimeOffset(
                msToUs(startMs),
                msToUs(durationMs)
            )
            val entity = TavCut.entityCreator.createEntity(
                identification.name,
                listOf(identification, pagComponent, offsetEffectComponent)
            )
            iCutSession.addInputSource(pagAsset)
            update(entity, path)
            onEntityCreated(data.ext.stickerId, entity)
            return entity
        }
        return emptyEntity
    }

    private val emptyEntity by lazy { Entity() }

    private fun addTextEntity(entity: Entity, startMs: Int) {
        // Entities starting past the total timeline length are not added, though they were already
        // created and recorded.
        if (msToUs(startMs) > totalDurationUs) {
            return
        }
        iCutSession.addVideoSourceEntity(entity)
    }

    private fun createPAGComponent(path: String, assetKey: String, layers: List<LayerModel>?): Component? {
        val pagData = TavCut.parsePAGFile(path)
        return if (pagData != null) {
            // Text replacements come from the parsed file matched against the layers, and the
            // asset is stretched to fill its area.
            val componentTextReplaceList = ArrayList(pagData.textReplaceItemList(layers))
            TavCut.componentCreator.createPAGAsset(assetKey, componentTextReplaceList, PAGScaleMode.Stretch)
        } else {
            null
        }
    }
}
