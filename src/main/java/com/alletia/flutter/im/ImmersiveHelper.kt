package com.alletia.flutter.im

import android.app.Activity
import android.view.View

/**
 * Full-screen mode for the club's screens: status and navigation bars hidden until swiped in.
 */
object ImmersiveHelper {
    @Suppress("DEPRECATION")
    fun enterImmersiveMode(activity: Activity) {
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
}
