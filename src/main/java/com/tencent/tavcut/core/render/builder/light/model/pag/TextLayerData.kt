/*
 * Holds the text, font, fill, stroke, layout and background settings of one text layer as a single
 * immutable value.
 */
package com.tencent.tavcut.core.render.builder.light.model.pag

/**
 * Every property except layerMarkList defaults to null, so callers set only what they know;
 * layerMarkList defaults to an empty list. Equality is by value, and variants are made with copy.
 */
data class TextLayerData(
    val layerIndex: Int? = null,
    val layerName: String? = null,
    val layerType: Int? = null,
    val defaultText: String? = null,
    val textColor: Int? = null,
    val fontFamily: String? = null,
    val fontStyle: String? = null,
    val layerMarkList: List<LayerMarkData> = emptyList(),
    val applyFill: Boolean? = null,
    val applyStroke: Boolean? = null,
    val baselineShift: Float? = null,
    val boxText: Boolean? = null,
    val firstBaseLine: Float? = null,
    val fauxBold: Boolean? = null,
    val fauxItalic: Boolean? = null,
    val fontSize: Float? = null,
    val strokeColor: Int? = null,
    val strokeOverFill: Boolean? = null,
    val stokeWidth: Float? = null,
    val justification: Int? = null,
    val leading: Float? = null,
    val tracking: Float? = null,
    val backgroundColor: Int? = null,
    val backgroundAlpha: Int? = null,
)
