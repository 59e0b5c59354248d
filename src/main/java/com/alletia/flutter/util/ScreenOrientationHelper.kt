/*
 * Turns sensor orientation angles into rotation callbacks of 0, 90, 180 or 270. A callback fires
 * only when the display rotation already matches the angle band, and a value equal to the last one
 * reported does not fire again. The callback, lastRotation and the listener live in this singleton
 * and are shared by every caller. start only creates a listener with its callback, so enable must
 * follow before any events arrive; disable pauses delivery, and reset drops both the callback and
 * the listener. isAutoRotateEnabled is separate and only reads the system auto-rotate setting.
 */
package com.alletia.flutter.util

import android.content.Context
import android.provider.Settings
import android.util.Log
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager

object ScreenOrientationHelper {

    interface OrientationCallback {
        fun onRotationChanged(rotation: Int)
    }

    private class OrientationChangeListener(private val mContext: Context) :
        OrientationEventListener(mContext) {

        override fun onOrientationChanged(orientation: Int) {
            try {
                val callback: OrientationCallback = callback ?: return
                val displayRotation: Int = getDisplayRotation(mContext)
                // Angles from 20 to 340 are tilted and the rest count as upright. A reading of 90
                // with display rotation 3 (ROTATION_270) reports 90. Readings in the gaps, such as
                // 20–70, report nothing.
                if (orientation <= (360 - 20) && orientation >= 20) {
                    if (orientation in 71 until 110) {
                        if (lastRotation == 90) {
                            return
                        }
                        if (displayRotation == 3) {
                            callback.onRotationChanged(90)
                            lastRotation = 90
                        }
                    } else if (orientation in 161 until 200) {
                        if (lastRotation == 180) {
                            return
                        }
                        if (displayRotation == 2) {
                            callback.onRotationChanged(180)
                            lastRotation = 180
                        }
                    } else if (orientation in 251 until 290) {
                        if (lastRotation == 270) {
                            return
                        }
                        if (displayRotation == 1) {
                            callback.onRotationChanged(270)
                            lastRotation = 270
                        }
                    }
                    // Returning here keeps angles in the gaps from falling through to the upright
                    // branch.
                    return
                }
                // Upright fires only after a non-zero rotation was reported and the display has
                // returned to ROTATION_0.
                if (lastRotation == 0) {
                    return
                }
                if (displayRotation == 0) {
                    callback.onRotationChanged(0)
                    lastRotation = 0
                }
            } catch (e: Throwable) {
                Log.e(TAG, "onCreate: onOrientationChanged=$e")
            }
        }
    }

    private const val TAG = "ScreenOrientationHelper"
    private var callback: OrientationCallback? = null

    /**
     * Starts at 0, so upright readings report nothing until some tilted rotation has been
     * reported; start and reset do not set it back.
     */
    private var lastRotation: Int = 0

    private var orientationListener: OrientationChangeListener? = null

    private fun getDisplayRotation(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val defaultDisplay = windowManager.defaultDisplay
        // A null display is treated as ROTATION_0.
        return defaultDisplay?.rotation ?: Surface.ROTATION_0
    }

    fun reset() {
        callback = null
        disable()
        orientationListener = null
    }

    fun disable() {
        try {
            orientationListener?.disable()
        } catch (e: Throwable) {
            Log.e(TAG, "disable: e=$e")
        }
    }

    fun enable() {
        try {
            orientationListener?.enable()
        } catch (e: Throwable) {
            Log.e(TAG, "enable: e=$e")
        }
    }

    /**
     * Disables the previous listener and replaces it, but leaves the new one disabled until enable
     * is called.
     */
    fun start(context: Context, callback: OrientationCallback) {
        this.callback = callback
        disable()
        orientationListener = OrientationChangeListener(context)
    }

    /**
     * 判断应用是否开启了自动旋转屏幕
     *
     * @param context 应用上下文
     * @return true 自动旋转屏幕打开； false 自动旋转屏幕关闭
     */
    fun isAutoRotateEnabled(context: Context): Boolean {
        // An unset ACCELEROMETER_ROTATION reads as 0, so this returns false.
        val result: Int = Settings.System.getInt(
            context.contentResolver,
            Settings.System.ACCELEROMETER_ROTATION,
            0
        )
        return result == 1
    }

}
