package com.tencent.filament.zplan.avatar.model

/** The default torso parts, keyed in the slot asset map by name rather than by slot id. */
enum class TorsoSlot(val key: String) {
    FACE("Face"),
    FEET("Feet"),
}
