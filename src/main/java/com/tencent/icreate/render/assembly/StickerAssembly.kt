/*
 * Creates sticker entities from PAG files and places them on the session timeline. createEntity
 * builds the PAG component, identifier and time offset, then registers the input source. It lets
 * StickerOperator position the sticker from the PAG's own width and height and reports the entity
 * through onEntityCreated. Text replacement comes from the effect's text-layer extension data when
 * present, otherwise from the PAG file. addEntity adds the entity to the session only when it
 * starts within the total duration.
 */
package com.tencent.icreate.render.assembly

import com.tencent.icreate.render.edit.StickerOperator
import com.tencent.icreate.render.ext.msToUs
import com.tencent.icreate.render.model.EffectData
import com.tencent.tavcut.core.TavCut
import com.tencent.tavcut.core.session.ICutSession

import org.light.lightAssetKit.Entity
import org.light.lightAssetKit.components.Component
import org.light.lightAssetKit.components.ReplaceItem
import org.light.lightAssetKit.components.Size
import org.light.lightAssetKit.enums.PAGScaleMode

open class StickerAssembly(iCutSession: ICutSession, effectData: EffectData) : PagAssembly(iCutSession, effectData) {

    private fun isContainsTextExtData(): Boolean {
        // Only the first text layer decides; missing layers or texts count as no extension data.
        val layers = effectData.layers ?: return false
        return layers.texts?.firstOrNull()?.layerExt != null
    }

    internal fun update(pagEntity: Entity, pagPath: String) {
        // The PAG file is parsed again here to read its size. If parsing fails, the sticker is
        // left as built.
        val pagEffect = TavCut.parsePAGFile(pagPath)
        pagEffect?.let {
            StickerOperator.updateSticker(
                effectData,
                pagEntity,
                renderSize,
                Size(it.width, it.height)
            )
        }
    }

    fun addEntity(effectData: EffectData): Entity {
        val stickerEntity = createEntity(effectData)
        // The entity is still created, with its input source registered, when it starts past the
        // end; only adding it to the session is skipped.
        if (effectData.start.msToUs() > totalDurationUs) {
            return stickerEntity
        }
        iCutSession.addVideoSourceEntity(stickerEntity)
        return stickerEntity
    }

    fun createEntity(effectData: EffectData): Entity {
        // The id and start come from the argument, while createPAGComponent reads the assembly's
        // own effectData.
        val pagPath = getSourcePath(effectData.id)
        val source = TavCut.getInputSourceCreator().createPagAsset(pagPath)
        val pagAsset = createPAGComponent(pagPath, source.key)
        return if (pagAsset != null) {
            val identifier = TavCut.getComponentCreator().createEntityIdentifier(effectData.id.toString())
            val timeOffset = TavCut.getComponentCreator().createTimeOffset(effectData.start.msToUs(), effectRealDurationUs)
            TavCut.getEntityCreator().createEntity(identifier.name, listOf(identifier, pagAsset, timeOffset)).apply {
                iCutSession.addInputSource(source)
                update(this, pagPath = pagPath)
                onEntityCreated(effectData.ext.stickerId, this)
            }
        } else {
            // Returned when the PAG file cannot be parsed; no input source is added and
            // onEntityCreated is not called.
            Entity()
        }
    }

    override fun createPAGComponent(pagPath: String, id: String): Component? {
        val pagEffect = TavCut.parsePAGFile(pagPath)
        return pagEffect?.let {
            val items = mutableListOf<ReplaceItem>()
            items.addAll(it.imageReplaceItemList())
            // Extension-data text items replace the file's own text items rather than being added
            // to them.
            if (isContainsTextExtData()) {
                items.addAll(StickerOperator.textReplaceItemList(effectData))
            } else {
                items.addAll(it.textReplaceItemList())
            }
            TavCut.getComponentCreator().createPAGAsset(id, items, PAGScaleMode.Stretch)
        }
    }

    override fun handleEntity() {
        addEntity(effectData)
    }

    override fun createEntity(): Entity {
        return createEntity(effectData)
    }
}
