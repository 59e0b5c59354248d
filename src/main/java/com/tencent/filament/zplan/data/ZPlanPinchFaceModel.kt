package com.tencent.filament.zplan.data

/**
 * One pinch-face control point: its group (control index) and its position, 0..1.
 */
data class ZPlanPinchFaceModel(val groupID: Long, val pos: Double)
