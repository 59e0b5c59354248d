/*
 * Gives each video or photo clip in the session's render model a screen transform that fits it to
 * the render size. handleClipsSourceTransform walks clipsAssets and skips non-media clips and
 * directory paths. For each remaining clip it builds a single-media entity keyed by the clip's
 * position in the full list and adds it as a clip effect. The transform is sized from the media's
 * measured width and height, or from BLACK_FRAME_SIZE. createEntity and handleEntity do no work
 * here.
 */
package com.tencent.icreate.render.assembly

import android.util.Log
import com.tencent.icreate.render.ext.createScreenTransform
import com.tencent.icreate.render.ext.updateScreenTransform
import com.tencent.icreate.render.model.EffectData
import com.tencent.icreate.render.utils.MediaUtils
import com.tencent.tavcut.core.TavCut
import com.tencent.tavcut.core.render.builder.light.model.ClipSource
import com.tencent.tavcut.core.render.builder.light.model.type.ClipType
import com.tencent.tavcut.core.session.ICutSession
import com.tencent.videocut.utils.VideoUtils
import java.io.File
import okio.ByteString
import org.light.lightAssetKit.Entity
import org.light.lightAssetKit.components.ScreenTransform

class MediaAssembly(
    iCutSession: ICutSession,
    effectData: EffectData,
    val noBackground: Boolean = true
) : EffectAssembly(iCutSession, effectData) {

    companion object {
        /**
         * Width and height used instead of a measured size when isEmpty is true.
         */
        val BLACK_FRAME_SIZE = Pair(500, 281)
    }

    /**
     * Returns which axis to stretch and by how much. Example: a 1080x1920 render gives a ratio of
     * 0.5625 and 1920x1080 media gives 1.778, so widthScale is true and scale is 1.778 / 0.5625 ≈
     * 3.16. The reverse pairing gives false and the same 3.16.
     */
    private fun calScaleRation(width: Float, height: Float): Pair<Boolean, Float> {
        val renderRatio = renderSize.width.toFloat() / renderSize.height.toFloat()
        val mediaRatio = width / height
        // 若ViewRatio < ItemRatio，竖直铺满后宽度在媒体项宽度之内
        val widthScale = renderRatio < mediaRatio
        val scale = if (widthScale) mediaRatio / renderRatio else renderRatio / mediaRatio
        return Pair(widthScale, scale)
    }

    private fun createScreenTransform(
        path: String,
        type: ClipType,
        isEmpty: Boolean
    ): ScreenTransform {
        // When a background is used, the clip keeps a default ScreenTransform.
        if (!noBackground) {
            return ScreenTransform()
        }
        val widthAndHeight = when {
            isEmpty -> BLACK_FRAME_SIZE
            type == ClipType.PHOTO -> MediaUtils.getImageSize(path)
            else -> VideoUtils.getWidthAndHeight(path)
        }
        val (originalWidth, originalHeight) = widthAndHeight
        // A size of zero or less is logged and falls back to a default transform, so no ratio is
        // divided by zero.
        if (originalHeight <= 0 || originalWidth <= 0) {
            Log.e("EffectAssembly", "path:$path error sourceWidth=$originalWidth sourceHeight=$originalHeight")
            return ScreenTransform()
        }
        // The transform is 1280 high and 1280 times the render aspect wide, for example 720 for a
        // 1080x1920 render, and only one of scaleX or scaleY differs from 1.
        val maxSize = 1280F
        val playerScale = renderSize.width.toFloat() / renderSize.height.toFloat()
        val (scaleXMode, mediaScale) = calScaleRation(originalWidth.toFloat(), originalHeight.toFloat())
        return TavCut.componentCreator.createScreenTransform(
            anchorY = 0F,
            anchorX = 0F,
            width = maxSize * playerScale,
            height = maxSize,
            scaleX = if (scaleXMode) mediaScale else 1F,
            scaleY = if (!scaleXMode) mediaScale else 1F,
            rotation = 0F
        )
    }

    private fun isDirectory(source: ClipSource): Boolean {
        return File(source.path ?: "").isDirectory
    }

    private fun isEmptyClip(source: ClipSource): Boolean {
        return source.byteArray != ByteString.EMPTY
    }

    private fun isMedia(source: ClipSource): Boolean {
        return source.type == ClipType.VIDEO || source.type == ClipType.PHOTO
    }

    override fun createEntity(): Entity {
        return Entity()
    }

    override fun handleEntity() {}

    fun handleClipsSourceTransform() {
        iCutSession.renderModel?.clipsAssets?.filter { source ->
            isMedia(source)
        }?.filter { clipSource ->
            !isDirectory(clipSource)
        }?.forEach { clipSource ->
            val clipIndex = iCutSession.renderModel?.clipsAssets?.indexOf(clipSource) ?: return
            val singleMedia =
                TavCut.componentCreator.createSingleMedia(clipIndex, clipSource.sourceId ?: "")
            val identifier =
                TavCut.componentCreator.createEntityIdentifier(clipSource.sourceId ?: "")
            val entity =
                TavCut.entityCreator.createEntity(identifier.name, listOf(singleMedia, identifier))
            entity.updateScreenTransform(
                createScreenTransform(
                    clipSource.path ?: "",
                    clipSource.type ?: ClipType.VIDEO,
                    isEmptyClip(clipSource)
                )
            )
            iCutSession.addClipEffect(entity)
        }
    }
}
