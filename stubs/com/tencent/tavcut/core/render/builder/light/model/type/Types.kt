// Stand-in for the TavCut render SDK's clip kinds and voice-changer values.
package com.tencent.tavcut.core.render.builder.light.model.type

enum class ClipType { VIDEO, PHOTO }

enum class VoiceEnum
