/*
 * Watches the sensor angle and reports 0, 90, 180 or 270 to one registered listener when the
 * displayed screen has actually rotated. startListening stores the listener and creates the
 * watcher, but events flow only after enableListener. release clears the listener and stops the
 * watcher. currentRotation is shared state that suppresses repeat reports of the same angle.
 */
package com.alletia.flutter.support

import android.content.Context
import android.provider.Settings
import android.util.Log
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager

object ScreenOrientationHelper {
    /**
     * Starts at 0, so an upright reading right after start is not reported.
     */
    private var currentRotation = 0

    interface RotationListener {
        fun onRotationChanged(rotation: Int)
    }

    private var callback: RotationListener? = null

    private var orientationListener: OrientationEventListener? = null

    class OrientationWatcher(private val context: Context) : OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int) {
            try {
                if (callback == null) {
                    return
                }
                // Anything outside 20..340, including an unknown orientation, counts as upright
                if (orientation > 340 || orientation < 20) {
                    if (currentRotation == 0) {
                        return
                    }
                    // A report is sent only when the display rotation agrees with the sensor band;
                    // otherwise currentRotation keeps its value and a later event can try again.
                    if (queryDisplayRotation(context) == Surface.ROTATION_0) {
                        callback!!.onRotationChanged(0)
                        currentRotation = 0
                    }
                } else if (orientation in 71..109) {
                    if (currentRotation == 90) {
                        return
                    }
                    // The sensor and display count in opposite directions: a reading near 90
                    // matches display ROTATION_270 and is reported as 90, while one near 270
                    // matches ROTATION_90.
                    if (queryDisplayRotation(context) == Surface.ROTATION_270) {
                        callback!!.onRotationChanged(90)
                        currentRotation = 90
                    }
                } else if (orientation in 161..199) {
                    if (currentRotation == 180) {
                        return
                    }
                    if (queryDisplayRotation(context) == Surface.ROTATION_180) {
                        callback!!.onRotationChanged(180)
                        currentRotation = 180
                    }
                } else if (orientation in 251..289) {
                    if (currentRotation == 270) {
                        return
                    }
                    if (queryDisplayRotation(context) == Surface.ROTATION_90) {
                        callback!!.onRotationChanged(270)
                        currentRotation = 270
                    }
                }
            } catch (e: Throwable) {
                Log.e("ScreenOrientationHelper", "onCreate: onOrientationChanged=$e")
            }
        }
    }

    private fun queryDisplayRotation(context: Context): Int {
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).also { manager ->
            return manager.defaultDisplay?.rotation ?: Surface.ROTATION_0
        }
    }

    fun startListening(context: Context, listener: RotationListener) {
        this.callback = listener
        this.orientationListener = OrientationWatcher(context)
    }

    fun disableListener() {
        try {
            orientationListener?.disable()
        } catch (e: Throwable) {
            Log.e("ScreenOrientationHelper", "disable: e=$e")
        }
    }

    fun enableListener() {
        try {
            orientationListener?.enable()
        } catch (e: Throwable) {
            Log.e("ScreenOrientationHelper", "enable: e=$e")
        }
    }

    fun release() {
        this.callback = null
        disableListener()
        this.orientationListener = null
    }

    /**
     * Reads the system auto-rotate setting; a missing value counts as off.
     */
    fun isAutoRotateEnabled(context: Context): Boolean {
        return Settings.System.getInt(
            context.contentResolver,
            Settings.System.ACCELEROMETER_ROTATION, 0
        ) == 1
    }
}
