/*
 * Applies template sticker effects to an ICutSession: it adds, updates, deletes and looks up
 * entities, and changes clip timing and volumes. Entities are tracked per session in
 * EntityRecorder by id, so each lookup, update and deletion goes through it. Text replacement and
 * transform work in updateEffect is handed to StickerOperator. Adding, deleting, clip changes and
 * volume changes end with a session flush; updateEffect does not flush on either of its paths.
 */
package com.tencent.icreate.render.edit

import android.util.Log
import com.tencent.icreate.render.IEditor
import com.tencent.icreate.render.assembly.StickerAssembly
import com.tencent.icreate.render.ext.msToUs
import com.tencent.icreate.render.model.ClipsData
import com.tencent.icreate.render.model.EffectData
import com.tencent.icreate.render.utils.TemplateRenderExt
import com.tencent.tavcut.core.render.builder.light.model.type.ClipType
import com.tencent.tavcut.core.session.ICutSession
import org.light.lightAssetKit.Entity
import org.light.lightAssetKit.components.PAGAsset
import org.light.lightAssetKit.components.Size
import org.light.lightAssetKit.components.TimeOffset
import org.light.lightAssetKit.enums.AudioSourceType

/**
 * 素材应用：Template 类型模板应用
 */
class TemplateEditor(val iCutSession: ICutSession) : IEditor {

    companion object {
        private const val TAG = "ICreate-TemplateEditor"
    }

    /**
     * 添加贴纸特效
     */
    private fun addSticker(data: EffectData): Entity {
        // The flush runs after addEntity returns, so the entity is already in the session when the
        // refresh happens.
        return StickerAssembly(iCutSession, data).addEntity(data).also {
            flush()
        }
    }

    /**
     * Keeps the existing entity and swaps only its PAG source and duration; its text replacements
     * and transform stay as they were.
     */
    private fun updateEffectByResChange(nowEntity: Entity, oldEf: EffectData, nowEf: EffectData): Entity {
        val assembly = StickerAssembly(iCutSession, nowEf)
        // This entity is built here only so its PAGAsset src can be read.
        val resEntity = assembly.createEntity(nowEf)
        // Re-registers the existing entity under the new sticker id, so later lookups by that id
        // find it.
        EntityRecorder.updateKey(iCutSession, nowEf.ext.stickerId, nowEntity)
        for (comp in nowEntity.components) {
            if (comp is PAGAsset) {
                val replaceSrc = (resEntity.getComponent(PAGAsset::class.java) as PAGAsset).src
                comp.src = replaceSrc
            }
            if (comp is TimeOffset) {
                // Effect durations are in milliseconds; the component takes microseconds.
                comp.duration = nowEf.duration.msToUs()
            }
        }
        return nowEntity
    }

    private fun getRenderSizeInternal(): Size {
        val renderSize = iCutSession.renderModel?.painting?.renderSize
        // Falls back to 1280x720 when the session has no render model or render size.
        return renderSize ?: Size(1280, 720)
    }

    /**
     * 刷新 UI
     */
    private fun flush() {
        iCutSession.flushWithoutDelay(true)
    }

    /**
     * 添加特效
     */
    override fun addEffect(effectData: EffectData): Entity {
        // Only type "sticker" creates anything; any other type gets a fresh Entity without
        // touching the session.
        return when (effectData.type) {
            "sticker" -> addSticker(effectData)
            else -> Entity()
        }
    }

    /**
     * 更新素材
     */
    override fun updateEffect(id: Int, oldData: EffectData, newData: EffectData): Entity {
        val entity = EntityRecorder.findEntity(iCutSession, id)
        if (entity == null) {
            Log.e(TAG, "[updateEffect] couldn't found the entity with id:$id")
            // A missing entity is logged, and a fresh Entity is returned instead of null.
            return Entity()
        }
        // A changed id means a different resource, so the source is swapped; an equal id keeps the
        // resource and refreshes text, duration and position.
        if (oldData.id != newData.id) {
            return updateEffectByResChange(entity, oldData, newData)
        }

        val list = StickerOperator.textReplaceItemList(newData)

        entity.components.forEach { component ->
            if (component is PAGAsset) {
                // Each PAGAsset gets its own ArrayList copy of the list.
                component.replacement = ArrayList(list)
            }
            if (component is TimeOffset) {
                component.duration = newData.duration.msToUs()
            }
        }

        // The sticker size comes from ext.stickerWidth and ext.stickerHeight.
        StickerOperator.updateSticker(newData, entity, getRenderSizeInternal(), Size(newData.ext.stickerWidth, newData.ext.stickerHeight))

        return entity
    }

    /**
     * 修改图层时间
     */
    override fun changeClipData(clips: List<ClipsData>?) {
        // 图层时间
        clips?.forEach { clip ->
            val sourceId = TemplateRenderExt.getSourceIdFromMapping(clip.id)
            // update ClipSource
            iCutSession.renderModel?.clipsAssets?.forEachIndexed { index, lightSource ->
                if (lightSource.sourceId == sourceId) {
                    // copy plus the != check depend on data-class equality, so updateSource runs
                    // only when duration or srcStart really changed; each source with a matching
                    // sourceId is handled.
                    lightSource.copy(
                        duration = clip.duration.msToUs(),
                        srcStart = clip.srcStart.msToUs()
                    ).takeIf { it != lightSource }
                        ?.run { iCutSession.clipSourceOperator.updateSource(index, this) }
                }
            }
        }
        // One flush follows all clips, and it runs even when clips is null.
        iCutSession.flush()
    }

    /**
     * 调整音量
     * 
     * 支持调整视频和BGM的音量
     */
    override fun changeVolume(volume: Float, bgVolume: Float) {
        // 图层音量
        iCutSession.renderModel?.clipsAssets?.forEachIndexed { index, lightSource ->
            if (lightSource.type == ClipType.VIDEO) {
                // Only VIDEO clips take the clip volume; bgVolume goes to the BGM track instead.
                iCutSession.clipSourceOperator.setOriginVolumeForClip(index, volume)
            }
        }
        // 背景音
        iCutSession.updateVolume(bgVolume, AudioSourceType.BGM)
        // 刷新
        iCutSession.flushWithoutDelay()
    }

    /**
     * 删除素材
     * 
     * 根据ID删除对应的素材
     */
    override fun deleteEffect(id: Int) {
        // 删除素材
        val entity = EntityRecorder.findEntity(iCutSession, id)
        if (entity != null) {
            iCutSession.removeEntity(entity)
            // The entity is removed from the session first, then from the recorder, so the id
            // stops resolving.
            EntityRecorder.remove(iCutSession, id)
        }
        // The flush runs even when no entity was found for the id.
        flush()
    }

    /**
     * 根据ID查找Entity
     * 
     * 支持数字ID
     */
    override fun findEntity(id: Int): Entity? {
        return EntityRecorder.findEntity(iCutSession, id)
    }

    /**
     * Looks the entity up by a string key instead of the numeric id.
     */
    override fun findEntity(biz: String): Entity? {
        return EntityRecorder.findEntity(iCutSession, biz)
    }

}
