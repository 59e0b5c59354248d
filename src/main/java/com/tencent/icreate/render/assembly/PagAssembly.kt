/*
 * Base for PAG assemblies; it turns the effect's image and text layer data into ReplaceItem lists
 * for subclasses, which supply createPAGComponent. replaceItem picks a PAG layer list and lookup
 * functions by ReplaceType, then maps each given LayerModel to a ReplaceItem. Image lookups
 * register input sources and text lookups may register fonts, so building these lists changes the
 * session.
 */
package com.tencent.icreate.render.assembly

import com.tencent.icreate.render.ext.parseColorTo32Str
import com.tencent.icreate.render.model.EffectData
import com.tencent.icreate.render.model.LayerModel
import com.tencent.tavcut.core.TavCut
import com.tencent.tavcut.core.render.builder.light.model.pag.PagEffectData
import com.tencent.tavcut.core.render.builder.light.model.pag.TextLayerData
import com.tencent.tavcut.core.session.ICutSession
import com.tencent.videocut.utils.ColorUtils
import java.util.UUID
import org.light.lightAssetKit.components.Component
import org.light.lightAssetKit.components.ReplaceItem
import org.light.lightAssetKit.components.TextReplaceItem
import org.light.lightAssetKit.enums.ReplaceType
import org.light.lightAssetKit.enums.ScaleMode

abstract class PagAssembly(iCutSession: ICutSession, effectData: EffectData) :
    EffectAssembly(iCutSession, effectData) {

    /**
     * Returns null when there are no images or index is past the end.
     */
    private fun findImageLayer(index: Int, effectData: EffectData): LayerModel? {
        val images = effectData.layers?.images

        if (images.isNullOrEmpty()) {
            return null
        }
        if (images.size <= index) {
            return null
        }
        return images[index]
    }

    /**
     * When the layer has a key, its image is registered as an input source under that key and the
     * key is returned. A missing layer or key yields an empty string, not null.
     */
    private fun findImageKeyByIndex(index: Int, effectData: EffectData): String? {
        val imageLayer = findImageLayer(index, effectData)
        if (imageLayer?.key != null) {
            val imagePath = getSourcePath(imageLayer.key)
            val inputSourceImageData = TavCut.inputSourceCreator.createImageData(imageLayer.key!!, imagePath)
            iCutSession.addInputSource(inputSourceImageData)
            return imageLayer.key
        }
        return ""
    }

    private fun findTextLayer(index: Int, effectData: EffectData): LayerModel? {
        val texts = effectData.layers?.texts
        if (texts.isNullOrEmpty()) {
            return null
        }
        if (texts.size <= index) {
            return null
        }
        return texts[index]
    }

    private fun findTextValueByIndex(index: Int, effectData: EffectData): String? {
        return findTextLayer(index, effectData)?.value
    }

    private fun generateTextReplaceItem(layer: TextLayerData, effectData: EffectData): TextReplaceItem? {
        // The layer is found by layerIndex, defaulting to 0, and a missing layer returns null.
        val imageLayer = findTextLayer(layer.layerIndex ?: 0, effectData)
        if (imageLayer != null) {
            val fontFamily = imageLayer.key ?: UUID.randomUUID().toString()
            // The style is a fresh UUID on each call, and the family is one too when the layer has
            // no key.
            val fontStyle = UUID.randomUUID().toString()
            val version = getSourcePath(imageLayer.key)
            // The font is registered only when the layer has a url, but the item carries these
            // names either way.
            imageLayer.url?.let {
                iCutSession.registerFont(fontFamily, fontStyle, version)
            }
            return TextReplaceItem().apply {
                this.fontFamily = fontFamily
                this.fontStyle = fontStyle
                this.fauxItalic = layer.fauxItalic ?: false
                this.justification = layer.justification ?: 0
                this.applyStroke = layer.applyStroke ?: false
                this.textColor = ColorUtils.parseColorTo32Str(layer.textColor ?: 0)
                this.tracking = layer.tracking ?: 0f
                this.backgroundAlpha = layer.backgroundAlpha ?: 0
                this.backgroundColor = ColorUtils.parseColorTo32Str(layer.backgroundColor ?: 0)
                this.fauxBold = layer.fauxBold ?: false
                this.leading = layer.leading ?: 0f
                this.strokeColor = ColorUtils.parseColorTo32Str(layer.strokeColor ?: 0)
                // Nullable fields fall back to defaults such as color 0 and stroke width 1.
                this.strokeWidth = layer.stokeWidth ?: 1f
                this.strokeOverFill = layer.strokeOverFill ?: false
            }
        }
        return null
    }

    private fun replaceItem(layerList: List<LayerModel>?, pagData: PagEffectData, type: ReplaceType): List<ReplaceItem> {
        // Any type other than Image or Text gives an empty PAG list and no lookups, so every entry
        // becomes a blank ReplaceItem.
        val (layers: List<*>, getKey: ((Int, EffectData) -> String?)?, getTextItem: ((TextLayerData, EffectData) -> TextReplaceItem?)?) = when (type) {
            ReplaceType.Image -> {
                Triple(
                    pagData.imageLayerList,
                    ::findImageKeyByIndex,
                    null
                )
            }
            ReplaceType.Text -> {
                Triple(
                    pagData.textLayerList,
                    ::findTextValueByIndex,
                    ::generateTextReplaceItem
                )
            }
            else -> {
                Triple(
                    emptyList<Any>(),
                    null,
                    null
                )
            }
        }

        // Yields one item per layerList entry, or an empty list when layerList is null. The bounds
        // check uses item.index while src is looked up by position pagIndex, so an item.index of 3
        // against a 2-layer PAG list gives a blank ReplaceItem.
        return layerList?.mapIndexed { pagIndex, item ->
            val replaceItem: ReplaceItem
            if (layers.size > item.index) {
                replaceItem = ReplaceItem().apply {
                    this.index = item.index
                    this.interactive = true
                    this.replaceType = type
                    this.scaleMode = ScaleMode.LetterBox
                    this.src = getKey?.invoke(pagIndex, effectData)
                    // For images getTextItem is null, so the textLayerList access is skipped and a
                    // default TextReplaceItem is used.
                    this.textReplaceItem = getTextItem?.invoke(pagData.textLayerList[item.index], effectData)
                        ?: TextReplaceItem()
                }
            } else {
                replaceItem = ReplaceItem()
            }
            replaceItem
        } ?: emptyList()
    }

    protected fun PagEffectData.imageReplaceItemList(): List<ReplaceItem> {
        return replaceItem(effectData.layers?.images, this, ReplaceType.Image)
    }

    /**
     * layers defaults to the effect's text layers, but a caller can pass another list.
     */
    protected fun PagEffectData.textReplaceItemList(layers: List<LayerModel>? = effectData.layers?.texts): List<ReplaceItem> {
        return replaceItem(layers, this, ReplaceType.Text)
    }

    protected abstract fun createPAGComponent(key: String, path: String): Component?
}
