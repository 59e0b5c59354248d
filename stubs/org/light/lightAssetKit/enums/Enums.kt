// Stand-in for the Light engine's enums (org.light.lightAssetKit.enums): the values the render SDK
// names.
package org.light.lightAssetKit.enums

enum class BackgroundFillMode { FillModeNone, SolidColorFill }

enum class AudioSourceType { BGM }

enum class PAGScaleMode { Stretch, Zoom }

enum class ReplaceType { Image, Text, FilterReplacement }

enum class ScaleMode { LetterBox, Zoom }
