/*
 * Builds a PAG transition and attaches it to one clip of the cut session. handleEntity first finds
 * the clip index by mapping the effect's transition clip id to a source id. It then calls
 * createEntity, which registers a PAG asset under a fresh random key and wraps a transition
 * component in an entity. The component's two track indices come from the PAG's image layers whose
 * first mark is tagged as a video track, or from 0 and 1 as a fallback. If no clip matches, no
 * transition is set.
 */
package com.tencent.icreate.render.assembly

import com.tencent.icreate.render.model.EffectData
import com.tencent.icreate.render.utils.TemplateRenderExt
import com.tencent.tavcut.core.TavCut
import com.tencent.tavcut.core.render.builder.light.model.pag.ImageLayerData
import com.tencent.tavcut.core.session.ICutSession
import com.tencent.videocut.utils.FileUtils
import org.light.lightAssetKit.Entity
import org.light.lightAssetKit.components.Component
import java.util.UUID

internal class TransitionAssembly(
    iCutSession: ICutSession,
    effectData: EffectData
) : PagAssembly(iCutSession, effectData) {

    companion object {
        private const val INVALID_INDEX = -1
        private const val PAG_VIDEO_TRACK = "videoTrack"
        private const val TRANSITION_LAYER_COUNT = 2
    }

    override fun handleEntity() {
        val targetIndex = findIndexById(effectData.transitionClipId)
        if (targetIndex == -1) {
            return
        }
        val entity = createEntity()
        iCutSession.setTransition(entity, targetIndex)
    }

    /**
     * 创建转场的pag实体
     */
    override fun createEntity(): Entity {
        val pagFilePath = getSourcePath(effectData.id)
        val id = UUID.randomUUID().toString()
        val pagAsset = TavCut.getInputSourceCreator().createPagAsset(pagFilePath, id)
        val pagComponent = createPAGComponent(pagFilePath, pagAsset.key)
        // If the component cannot be created, an empty Entity is returned and the PAG asset is
        // never added to the session, yet handleEntity still passes that entity to setTransition.
        return if (pagComponent != null) {
            val entity = TavCut.getEntityCreator().createEntity("Transition", listOf(pagComponent))
            iCutSession.addInputSource(pagAsset)
            entity
        } else {
            Entity()
        }
    }

    /**
     * 创建渲染pag的组件
     */
    override fun createPAGComponent(pagPath: String, id: String): Component? {
        val indexPair = getTransitionTrackIndex(pagPath)
        val (firstVideoTrackIndex, secondVideoTrackIndex) = indexPair
        return TavCut.getComponentCreator().createTransition(id, 0L,
            firstVideoTrackIndex, secondVideoTrackIndex)
    }

    private fun findIndexById(id: String): Int {
        // Returns -1 when there is no render model, when the id maps to no source id, or when no
        // clip asset shares that source id; otherwise the first matching clip's position wins.
        val renderModel = iCutSession.renderModel ?: return INVALID_INDEX

        // 确保这是一个转场id
        val sourceId = TemplateRenderExt.getSourceIdFromMapping(id)
        if (sourceId.isNullOrEmpty()) {
            return INVALID_INDEX
        }

        val assets = renderModel.clipsAssets
        for ((index, asset) in assets.withIndex()) {
            if (asset.sourceId == sourceId) {
                return index
            }
        }

        return INVALID_INDEX
    }

    private fun findVideoTrackLayer(pagPath: String): List<ImageLayerData> {
        if (!FileUtils.exist(pagPath)) {
            return emptyList()
        }

        val pagContentData = TavCut.parsePAGFile(pagPath) ?: return emptyList()
        val imageLayerList = pagContentData.imageLayerList ?: return emptyList()

        return imageLayerList.filter { imageLayerData ->
            val layerMarkList = imageLayerData.layerMarkList
            val firstLayerMark = layerMarkList.firstOrNull()

            // Only the first mark of each layer is checked, and case is ignored, so a mark of
            // "VideoTrack" also qualifies.
            firstLayerMark?.desc?.equals(PAG_VIDEO_TRACK, ignoreCase = true) == true
        }
    }

    private fun getTransitionTrackIndex(pagPath: String): Pair<Int, Int> {
        val defaultEnum = Pair(0, 1)
        val result = findVideoTrackLayer(pagPath)

        // Exactly two tagged layers are required, taken in list order; finding one or three falls
        // back to (0, 1).
        if (result.size == TRANSITION_LAYER_COUNT) {
            return Pair(result[0].layerIndex, result[1].layerIndex)
        }

        return defaultEnum
    }
}
