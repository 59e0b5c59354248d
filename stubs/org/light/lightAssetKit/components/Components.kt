// Stand-in for the Light engine's components (org.light.lightAssetKit.components): plain holders
// of the values the render SDK sets; the engine that would draw them is not here.
package org.light.lightAssetKit.components

import org.light.lightAssetKit.enums.AudioSourceType
import org.light.lightAssetKit.enums.BackgroundFillMode
import org.light.lightAssetKit.enums.PAGScaleMode
import org.light.lightAssetKit.enums.ReplaceType
import org.light.lightAssetKit.enums.ScaleMode

data class Size(var width: Int = 0, var height: Int = 0)

data class TimeRange(val startUs: Long = 0L, val durationUs: Long = 0L)

data class Rect(val bottom: Float, val left: Float, val right: Float, val top: Float)

data class Vec2(val x: Float, val y: Float)

data class Vec3(val x: Float, val y: Float, val z: Float)

data class Quaternion(val x: Float, val y: Float, val z: Float, val w: Float)

open class Component {
    var enabled = true
}

class EntityIdentifier(var name: String) : Component()

/** When an entity shows on the timeline, in µs. */
class TimeOffset(var startOffset: Long, var duration: Long) : Component()

class ScreenTransform : Component() {
    var position = Vec3(0f, 0f, 0f)
    var rotation = Quaternion(0f, 0f, 0f, 1f)
    var scale = Vec3(1f, 1f, 1f)
    var anchor = Rect(0f, 0f, 0f, 0f)
    var offset = Rect(0f, 0f, 0f, 0f)
    var pivot = Vec2(0f, 0f)
    var objectEnabled = true
    var interactive = false
}

class AudioSource(var src: String, var volume: Float, var speed: Float) : Component() {
    var volumeEffects: List<VolumeEffect> = emptyList()
    var audioSourceType: AudioSourceType? = null
}

/** A volume ramp from start to end over duration µs, beginning startOffset µs into the source. */
class VolumeEffect {
    var duration = 0L
    var start = 1f
    var end = 1f
    var startOffset = 0L
}

class PAGAsset(var src: String, var replacement: List<ReplaceItem>, var scaleMode: PAGScaleMode) : Component()

class LutFilter(var src: String, var intensity: Float) : Component()

class CustomGraph(var src: String) : Component()

class Script(var src: String) : Component()

class SingleMedia(var clipIndex: Int, var sourceId: String) : Component()

class Transition(var src: String, var duration: Long, var firstTrack: Int, var secondTrack: Int) : Component()

/** What fills one layer of a PAG: an image, a text, a clip or the frame below. */
class ReplaceItem {
    var index = 0
    var sourceIndex = 0
    var interactive = false
    var replaceType: ReplaceType? = null
    var scaleMode: ScaleMode? = null
    var src: String? = null
    var textReplaceItem: TextReplaceItem? = null
    var backgroundColor: String? = null
    var backgroundFillMode: BackgroundFillMode? = null
}

class TextReplaceItem {
    var fontFamily: String? = null
    var fontStyle: String? = null
    var fauxItalic = false
    var fauxBold = false
    var justification = 0
    var applyStroke = false
    var strokeOverFill = false
    var textColor: String? = null
    var strokeColor: String? = null
    var strokeWidth = 0f
    var backgroundColor: String? = null
    var backgroundAlpha = 0
    var tracking = 0f
    var leading = 0f
}
