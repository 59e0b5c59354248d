package com.tencent.filament.zplan.view.event

/**
 * A touch for the viewer: a gesture starting or ending at [x], [y] (DOWN, UP), a drag (MOVE, by
 * [x], [y] pixels), a tap at [x], [y], or a pinch ([scale]) around [x], [y].
 */
data class TouchEvent(val type: Type, val x: Float, val y: Float, val scale: Float = 1f) {
    enum class Type { DOWN, MOVE, UP, TAP, SCALE }
}
