/*
 * Holds two process-wide marker maps. The accessors return the live maps rather than copies, so
 * callers fill them in place.
 */
package com.alletia.flutter_qapm

class LaunchMarkers {
    companion object LaunchMarkersAccessor {
        private val beginMarkers: MutableMap<String, Any?> = HashMap()
        private val endMarkers: MutableMap<String, Any?> = HashMap()

        fun accessBeginMarkers(): MutableMap<String, Any?> = beginMarkers

        fun accessEndMarkers(): MutableMap<String, Any?> = endMarkers
    }
}
