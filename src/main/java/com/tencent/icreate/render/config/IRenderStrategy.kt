/*
 * Render settings to supply: background colour, effect volume, and whether that volume should be
 * applied.
 */
package com.tencent.icreate.render.config

interface IRenderStrategy {
    fun backgroundColor(): String
    fun playEffectVolume(): Float
    fun needAdjustPlayEffectVolume(): Boolean
}
