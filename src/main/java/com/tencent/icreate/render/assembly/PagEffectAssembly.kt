/*
 * Turns a PAG effect file into a timed entity on the cut session. createEntity builds the PAG
 * component through createPAGComponent, which gathers replace items for video-track layers, text
 * layers and image layers. It then wraps that asset with a screen transform sized to the render
 * aspect ratio, an identifier and a time offset. handleEntity is the entry point and drops effects
 * whose start lies past the total duration. The input source is registered with the session only
 * when the PAG component could be built.
 */
package com.tencent.icreate.render.assembly

import com.tencent.icreate.render.ext.createScreenTransform
import com.tencent.icreate.render.ext.msToUs
import com.tencent.icreate.render.model.EffectData
import com.tencent.tavcut.core.TavCut
import com.tencent.tavcut.core.render.builder.light.model.pag.ImageLayerData
import com.tencent.tavcut.core.render.builder.light.model.pag.PagEffectData
import com.tencent.tavcut.core.session.ICutSession

import org.light.lightAssetKit.Entity
import org.light.lightAssetKit.components.Component
import org.light.lightAssetKit.components.ReplaceItem
import org.light.lightAssetKit.enums.PAGScaleMode
import org.light.lightAssetKit.enums.ReplaceType
import org.light.lightAssetKit.enums.ScaleMode

open class PagEffectAssembly(iCutSession: ICutSession, effectData: EffectData) : PagAssembly(iCutSession, effectData) {

    companion object {
        private const val PAG_VIDEO_TRACK = "videoTrack"
    }

    /**
     * Filters layers by findVideoTrack and keeps their input order: true keeps the layers marked
     * as video tracks, false keeps the rest.
     */
    private fun (List<ImageLayerData>).findTrackLayer(isVideo: Boolean): List<ImageLayerData> {
        val result = mutableListOf<ImageLayerData>()
        if (isVideo) {
            forEach {
                if (it.findVideoTrack()) {
                    result.add(it)
                }
            }
        } else {
            forEach {
                if (!it.findVideoTrack()) {
                    result.add(it)
                }
            }
        }
        return result
    }

    private fun ImageLayerData.findVideoTrack(): Boolean {
        // Only the first mark is checked, ignoring case. A layer with no marks or a null
        // description counts as not a video track.
        return layerMarkList.firstOrNull()?.desc?.startsWith(PAG_VIDEO_TRACK, true) ?: false
    }

    private fun PagEffectData.frameReplaceItem(): List<ReplaceItem> {
        // Each video-track layer becomes a filter replacement at its own layer index. With no such
        // layer, a single item at index 0 is used instead.
        return imageLayerList.findTrackLayer(true)
                .let { list ->
                    if (list.isEmpty()) {
                        listOf(ReplaceItem().apply {
                            index = 0
                            replaceType = ReplaceType.FilterReplacement
                            interactive = true
                            scaleMode = ScaleMode.LetterBox
                        })
                    } else {
                        list.map {
                            ReplaceItem().apply {
                                index = it.layerIndex
                                replaceType = ReplaceType.FilterReplacement
                                interactive = true
                                scaleMode = ScaleMode.LetterBox
                            }
                        }
                    }

                }
    }

    override fun createEntity(): Entity {
        val pagPath = getSourcePath(effectData.id)
        val source = TavCut.getInputSourceCreator().createPagAsset(pagPath)
        val pagAsset = createPAGComponent(pagPath, source.key)
        return if (pagAsset != null) {

            // Height is fixed at 1280 and width follows the render aspect ratio, e.g. a 1080x1920
            // render gives 1280 * 0.5625 = 720.
            val height = 1280f
            // The 1.0 factor forces floating-point division, so non-integral ratios are not
            // truncated.
            val width = (height * (renderSize.width / (renderSize.height * 1.0))).toFloat()
            val transform = TavCut.getComponentCreator().createScreenTransform(0f, 0f, width, height)
            val timeOffset = TavCut.getComponentCreator().createTimeOffset(effectData.start.msToUs(), effectRealDurationUs)
            val identifier = TavCut.getComponentCreator().createEntityIdentifier(effectData.id.toString())
            TavCut.getEntityCreator().createEntity(identifier.name, listOf(pagAsset, transform, identifier, timeOffset)).apply {
                iCutSession.addInputSource(source)
            }
        } else {
            // When the PAG file cannot be parsed, an empty entity is returned and no input source
            // is added.
            Entity()
        }
    }

    override fun createPAGComponent(pagPath: String, id: String): Component? {
        val pagEffect = TavCut.parsePAGFile(pagPath)
        return pagEffect?.let {
            val items = mutableListOf<ReplaceItem>()
            // Frame items come first, followed by the text and image items supplied by the parsed
            // PAG data.
            items.addAll(it.frameReplaceItem())
            items.addAll(it.textReplaceItemList())
            items.addAll(it.imageReplaceItemList())
            // The whole chain yields null when the file fails to parse, which createEntity treats
            // as failure.
            TavCut.getComponentCreator().createPAGAsset(id, items, PAGScaleMode.Zoom)
        }
    }

    override fun handleEntity() {
        // The comparison is in microseconds, so an effect starting exactly at the total duration
        // is still added.
        if (effectData.start.msToUs() > totalDurationUs) {
            return
        }
        iCutSession.addVideoSourceEntity(createEntity())
    }
}
