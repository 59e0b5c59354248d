/*
 * Describes one image layer by index, type code, optional name and time marks, which default to an
 * empty list.
 */
package com.tencent.tavcut.core.render.builder.light.model.pag

data class ImageLayerData(val layerIndex: Int,
                          val layerName: String? = null,
                          val layerType: Int,
                          val layerMarkList: List<LayerMarkData> = listOf())
