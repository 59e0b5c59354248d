package com.tencent.icreate.render.model

/**
 * One template as the server (or the templateList.json asset) describes it: its clips, its effects
 * and the size it renders at. A zero width or height keeps the render size as it was.
 */
data class RenderData(
    var id: String = "",
    var name: String = "",
    var cover: String = "",
    var clips: List<ClipsData>? = null,
    var effects: List<EffectData>? = null,
    var renderWidth: Int = 0,
    var renderHeight: Int = 0,
    var clipVolumeUniform: Boolean = false,
    var channelShare: ChannelShare? = null
)
