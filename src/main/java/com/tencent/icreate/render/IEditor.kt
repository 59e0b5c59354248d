/*
 * Declares editing on template entities: finding them by index or name, adding, replacing or
 * deleting effects, and changing clip data and volume.
 */
package com.tencent.icreate.render

import com.tencent.icreate.render.model.ClipsData
import com.tencent.icreate.render.model.EffectData

import org.light.lightAssetKit.Entity

interface IEditor {
    fun findEntity(index: Int): Entity?
    fun findEntity(name: String): Entity?
    fun addEffect(effectData: EffectData): Entity?
    fun updateEffect(index: Int, effectData: EffectData, newEffectData: EffectData): Entity?
    fun deleteEffect(index: Int)

    fun changeClipData(clipsData: List<ClipsData>?)
    fun changeVolume(leftVolume: Float, rightVolume: Float)

}
