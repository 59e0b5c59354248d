package com.tencent.filament.zplan.avatar.model

/** Whether the hair slot is to show another item ([itemId]) than the avatar's own. */
data class ZPlanUpdateHairInfo(val needUpdate: Boolean, val itemId: Long? = null)
