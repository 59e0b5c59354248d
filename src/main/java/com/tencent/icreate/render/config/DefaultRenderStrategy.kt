/*
 * Supplies default render settings: a fully transparent background and no effect-volume override.
 * A volume of -1 acts as the "unset" marker, so needAdjustPlayEffectVolume is false unless a
 * subclass returns another volume.
 */
package com.tencent.icreate.render.config

internal open class DefaultRenderStrategy : IRenderStrategy {
    override fun backgroundColor(): String {
        return DEFAULT_BACKGROUND_COLOR
    }

    override fun playEffectVolume(): Float {
        return UNABLE_PLAY_EFFECT_VOLUME
    }

    override fun needAdjustPlayEffectVolume(): Boolean {
        // A subclass that overrides only playEffectVolume, say to 0.5f, turns this to true without
        // further code.
        return playEffectVolume() != UNABLE_PLAY_EFFECT_VOLUME
    }

    companion object {
        const val DEFAULT_BACKGROUND_COLOR = "#00000000"
        const val UNABLE_PLAY_EFFECT_VOLUME = -1f
    }
}
