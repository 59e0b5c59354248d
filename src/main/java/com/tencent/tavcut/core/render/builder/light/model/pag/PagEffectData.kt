/*
 * Groups an effect's optional file path, size, microsecond duration, stretch mode code and its
 * text and image layers, both empty by default.
 */
package com.tencent.tavcut.core.render.builder.light.model.pag

data class PagEffectData(
        val filePath: String? = null,
        val width: Int,
        val height: Int,
        val durationUs: Long,
        val textLayerList: List<TextLayerData> = listOf(),
        val imageLayerList: List<ImageLayerData> = listOf(),
        val timeStretchMode: Int
)
