/*
 * Converts the render module's text layer model into TavCut's TextLayerData by passing each field
 * positionally to its constructor.
 */
package com.tencent.icreate.render.ext

import com.tencent.icreate.render.model.IcTextLayerData
import com.tencent.tavcut.core.render.builder.light.model.pag.TextLayerData

fun IcTextLayerData.toTextLayerData(): TextLayerData {
    // Arguments are positional, so their order must follow TextLayerData's constructor. The eighth
    // slot always gets an empty list instead of a value from the source.
    return TextLayerData(
        this.layerIndex,
        this.layerName,
        this.layerType,
        this.defaultText,
        this.textColor,
        this.fontFamily,
        this.fontStyle,
        emptyList(),
        this.applyFill,
        this.applyStroke,
        this.baselineShift,
        this.boxText,
        this.firstBaseLine,
        this.fauxBold,
        this.fauxItalic,
        this.fontSize,
        this.strokeColor,
        this.strokeOverFill,
        this.strokeWidth,
        this.justification,
        this.leading,
        this.tracking,
        this.backgroundColor,
        this.backgroundAlpha
    )
}
