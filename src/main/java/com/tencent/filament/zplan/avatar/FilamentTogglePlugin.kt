package com.tencent.filament.zplan.avatar

/** Toggle names that the avatar loader reads through IFilamentToggleProxy. */
object FilamentTogglePlugin {
    /** Whether slot assets load through the renderer's dynamic layer. */
    const val ZPLAN_LITE_DYNAMIC_LOAD_FASSET = "zplan_lite_dynamic_load_fasset"

    /** A json {"slot_id": [...]} of the fasset genders ("M", "F") that load dynamically. */
    const val LITE_DYNAMIC_LOAD_FASSET = "lite_dynamic_load_fasset"

    /** The device's deform level, an int. */
    const val ZPLAN_DEFORM_LEVEL = "zplan_deform_level"
}
