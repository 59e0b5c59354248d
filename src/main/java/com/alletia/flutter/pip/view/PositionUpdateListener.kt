/*
 * Receives drag deltas in raw pixels since the previous move event.
 */
package com.alletia.flutter.pip.view

interface PositionUpdateListener {
    fun onPositionChanged(dx: Float, dy: Float)
}
