/*
 * Builds replacement descriptors for an effect's text layers and turns edit-space sticker position
 * and size into renderer coordinates. replaceItem pairs each layer with its position in the given
 * list. It reads the text value by that position from effectData.layers.texts and the styling from
 * the layer's own data. textReplaceItemList passes that same texts list, so positions and lookups
 * line up. updateSticker chains covertCoordinateSystem and aspectFillSizeForLightSDK and writes
 * the result onto an Entity. The object keeps no state between calls.
 */
package com.tencent.icreate.render.edit

import com.tencent.icreate.render.ext.parseColorTo32Str
import com.tencent.icreate.render.ext.toTextLayerData
import com.tencent.icreate.render.ext.updateScreenTransform
import com.tencent.icreate.render.model.EffectData
import com.tencent.icreate.render.model.LayerModel
import com.tencent.tavcut.core.render.builder.light.model.pag.TextLayerData
import com.tencent.videocut.utils.ColorUtils
import org.light.lightAssetKit.Entity
import org.light.lightAssetKit.components.ReplaceItem
import org.light.lightAssetKit.components.Size
import org.light.lightAssetKit.components.TextReplaceItem
import org.light.lightAssetKit.enums.BackgroundFillMode
import org.light.lightAssetKit.enums.ReplaceType
import org.light.lightAssetKit.enums.ScaleMode
import java.util.UUID
import kotlin.math.max

object StickerOperator {

    /**
     * 按索引查找文本图层
     */
    private fun findTextLayer(index: Int, data: EffectData): LayerModel? {
        val layers = data.layers?.texts
        if (layers.isNullOrEmpty()) {
            return null
        }
        // A missing or empty text list, or an index at or past its end, gives null rather than an
        // out-of-bounds error.
        if (layers.size <= index) {
            return null
        }
        return layers[index]
    }

    private fun findTextValueByIndex(index: Int, data: EffectData): String? {
        //通过index找到对应文本图层的文本内容
        return findTextLayer(index, data)?.value
    }

    /**
     * 生成文本替换项
     */
    private fun generateTextReplaceItem(
        unit: TextLayerData,
        data: EffectData
    ): TextReplaceItem? {
        // A null layerIndex falls back to the first text layer; when no layer matches, the whole
        // item is null and replaceItem puts an empty TextReplaceItem in its place.
        val layer = findTextLayer(unit.layerIndex ?: 0, data) ?: return null
        //字体名取图层 key，没有则使用随机 UUID
        val fontName = layer.key ?: UUID.randomUUID().toString()
        // A new random UUID is drawn on each call, so two items built from the same data get
        // different fontStyle values.
        val fontStyle = UUID.randomUUID().toString()
        val fontFile = layer.url
        return TextReplaceItem().apply {
            this.fontFamily = fontName
            this.fontStyle = fontStyle
            fauxItalic = unit.fauxItalic ?: false
            // Any styling field missing from the TextLayerData falls back to a fixed default here;
            // color fields go through parseColorTo32Str, with -1 as the default for text and
            // background color.
            justification = unit.justification ?: 0
            applyStroke = unit.applyStroke ?: false
            textColor = ColorUtils.parseColorTo32Str(unit.textColor ?: -1)
            tracking = unit.tracking ?: 40f
            backgroundAlpha = unit.backgroundAlpha ?: 0
            backgroundColor = ColorUtils.parseColorTo32Str(unit.backgroundColor ?: -1)
            fauxBold = unit.fauxBold ?: false
            leading = unit.leading ?: 81f
            strokeColor = ColorUtils.parseColorTo32Str(unit.strokeColor ?: 0xFF000000.toInt())
            strokeWidth = unit.stokeWidth ?: 0.01f
            strokeOverFill = unit.strokeOverFill ?: false
        }
    }

    private fun textLayerData(data: LayerModel): TextLayerData {
        // A missing layerExt or textLayersData yields a default TextLayerData, so replaceItem
        // always has a non-null unit to read.
        return data.layerExt?.textLayersData?.toTextLayerData() ?: return TextLayerData()
    }

    fun replaceItem(
        effectData: EffectData,
        layers: List<LayerModel>?,
        replaceType: ReplaceType,
    ): List<ReplaceItem> {
        // Both lambdas return null by default and only ReplaceType.Text installs real lookups, so
        // for any other type each item gets a null src and an empty TextReplaceItem.
        var findValue: (Int, EffectData) -> String? = { _, _ -> null }
        var itemConverter: (data: TextLayerData, model: EffectData) -> TextReplaceItem? =
            { _, _ -> null }
        when (replaceType) {
            ReplaceType.Text -> {
                findValue = { index, model ->
                    findTextValueByIndex(index, model)
                }
                itemConverter = { textLayer, model ->
                    generateTextReplaceItem(textLayer, model)
                }
            }

            else -> {}
        }
        if (layers == null) {
            return emptyList()
        }
        // index is the position within layers and drives the text value lookup; lightLayer is the
        // layer's own index field and becomes the item index. For example, the second element
        // whose index field is 7 reads its value from texts[1] and targets layer 7.
        return layers.mapIndexed { index, layer ->
            val lightLayer = layer.index
            ReplaceItem().apply {
                val textLayer = textLayerData(layer)
                this.index = lightLayer
                this.interactive = true
                this.replaceType = replaceType
                this.scaleMode = ScaleMode.LetterBox
                // The background color comes from the layer's own text data and defaults to 0x0
                // when unset.
                backgroundColor = ColorUtils.parseColorTo32Str(textLayer.backgroundColor ?: 0x0)
                backgroundFillMode = BackgroundFillMode.SolidColorFill
                src = findValue(index, effectData)
                textReplaceItem = itemConverter(textLayer, effectData) ?: TextReplaceItem()
            }
        }
    }

    fun textReplaceItemList(effectData: EffectData): List<ReplaceItem> {
        // A null texts list gives an empty result.
        return replaceItem(effectData, effectData.layers?.texts, ReplaceType.Text)
    }

    /**
     * 编辑坐标得到渲染坐标
     */
    fun updateSticker(effectData: EffectData, entity: Entity, renderSize: Size, stickerSize: Size) {
        // 按预览缩放与渲染尺寸计算贴纸宽高（当前未使用）
        val renderStickerSize = {
            var windowW = 1280f * (effectData.scale?.w ?: 1f)
            val lw = renderSize.width
            val ww = stickerSize.width
            val lh = renderSize.height
            val wh = stickerSize.height
            val ratio = lh.toFloat() / lw.toFloat()
            val outWidth = ww * max(lw.toFloat() / ww.toFloat(), lh.toFloat() / wh.toFloat())
            val outHeight = wh.toFloat() / ww.toFloat() * outWidth
            if (ratio < 1) {
                windowW /= ratio
            }
            outWidth * (windowW / outHeight) to windowW
        }
        // 贴纸坐标系转 LightSDK 坐标系
        val x = (effectData.position?.x ?: 0f)
        val y = (effectData.position?.y ?: 0f)
        // A missing position defaults to (0, 0), which covertCoordinateSystem maps to (-1, 1).
        val (uiX, uiY) = covertCoordinateSystem(x, y)
        // 计算贴纸渲染宽高
        val (uiW, uiH) = aspectFillSizeForLightSDK(renderSize, stickerSize, effectData.scale?.w ?: 1f)
        // Rotation is passed unchanged from ext.rotate; width and height come from the render and
        // sticker sizes scaled by scale.w, which defaults to 1.
        entity.updateScreenTransform(uiX, uiY, uiW, uiH, effectData.ext.rotate)
    }

    /**
     * 编辑坐标得到渲染坐标
     */
    fun covertCoordinateSystem(x: Float, y: Float): Pair<Float, Float> {
        // Maps each axis from the 0..1 range to -1..1 and negates y; e.g. (0.25, 0.25) gives
        // (-0.5, 0.5), and (0.5, 0.5) gives (0, 0).
        val uiX = 2 * x - 1f
        val uiY = -(2 * y - 1f)
        return uiX to uiY
    }

    /**
     * 按渲染尺寸计算贴纸在 LightSDK 中的宽高
     */
    fun aspectFillSizeForLightSDK(renderSize: Size, targetSize: Size, previewScale: Float = 1f): Pair<Float, Float> {
        val renderWidth = renderSize.width
        val targetWidth = targetSize.width
        val renderHeight = renderSize.height
        val targetHeight = targetSize.height
        // Both ratios are height divided by width.
        val stickerRatio = targetHeight.toFloat() / targetWidth.toFloat()
        val renderRatio = renderHeight.toFloat() / renderWidth.toFloat()
        val maxScalar = max(renderWidth.toFloat() / targetWidth.toFloat(), renderHeight.toFloat() / targetHeight.toFloat())
        var outHeight = 1280f * previewScale
        // The base height of 1280 * previewScale grows only when the sticker's ratio exceeds the
        // render's. E.g. a render 1280 wide and 720 high (ratio 0.5625) with a 100x200 sticker
        // (ratio 2) gives 1280 * 2 / 0.5625 ≈ 4551.1. A 200x100 sticker on a 720x1280 render keeps
        // 1280.
        if (renderRatio < stickerRatio) {
            outHeight *= stickerRatio / renderRatio
        }
        // Width keeps the sticker's own aspect ratio: 4551.1 / 2 ≈ 2275.6 in the first example and
        // 1280 / 0.5 = 2560 in the second.
        val outWidth = outHeight / stickerRatio
        return outWidth to outHeight
    }
}
