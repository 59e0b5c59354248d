package com.tencent.icreate.render.model

/**
 * One effect of a template. Times (start, duration, assetStart, replayStart, trailoffDuration,
 * fadeInDuration) are in milliseconds; type picks the assembly (see AssemblyFactory), and the
 * resource is the file named by id in the template directory.
 */
data class EffectData(
    var id: String = "",
    var name: String = "",
    var type: String? = null,
    var url: String? = null,
    var start: Int = 0,
    var duration: Int = 0,
    var assetStart: Int = 0,
    var replayStart: Int = 0,
    var speed: Float = 1f,
    var volume: Float = 1f,
    var intensity: Float = 1f,
    var trailoff: Boolean = false,
    var trailoffDuration: Int = 0,
    var trailoffEndVolume: Float = 0f,
    var fadeIn: Boolean? = null,
    var fadeInDuration: Int = 0,
    var startValue: Float = 0f,
    var endValue: Float = 1f,
    var transitionClipId: String = "",
    var scale: ScaleConfig? = null,
    var position: PositionConfig? = null,
    var layers: LayersData? = null,
    var ext: EffectExt = EffectExt()
)

/** A sticker's scale in the editor, as a share of the preview's width. */
data class ScaleConfig(var w: Float = 1f)

/** Keys under which the created entities are recorded, and a sticker's own size and rotation. */
data class EffectExt(
    var audioId: String = "",
    var stickerId: String = "",
    var stickerWidth: Int = 0,
    var stickerHeight: Int = 0,
    var rotate: Float = 0f
)
