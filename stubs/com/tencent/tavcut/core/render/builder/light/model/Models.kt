// Stand-in for the TavCut render SDK's model (what a session renders): the clips on the timeline,
// the size it paints at, and the input sources that components name by key. Times are in µs.
package com.tencent.tavcut.core.render.builder.light.model

import com.tencent.tavcut.core.render.builder.light.model.type.ClipType
import okio.ByteString
import org.light.lightAssetKit.components.Size
import org.light.lightAssetKit.components.TimeRange

/**
 * One clip: duration µs of its source from startOffset, played at speed, so it lasts
 * duration / speed on the timeline. An empty clip carries its picture in byteArray.
 */
data class ClipSource(
    val sourceId: String? = null,
    val path: String? = null,
    val type: ClipType? = null,
    val byteArray: ByteString = ByteString.EMPTY,
    val duration: Long = 0L,
    val startOffset: Long? = 0L,
    val srcStart: Long = 0L,
    val speed: Float? = 1f,
    val volume: Float = 1f,
    val fps: Int = 0,
    val time: Float = 1f,
    val soundPropertyData: Float = 1f,
    val assetIn: Long = 0L
)

data class InputSource(val key: String, val path: String, val type: String, val timeRange: TimeRange? = null)

data class Painting(var renderSize: Size)

data class RenderModel(
    var clipsAssets: List<ClipSource> = emptyList(),
    var painting: Painting? = null,
    var exportMode: Boolean = false,
    val assetJsonString: String = ""
)
