/*
 * Puts a window into full-screen immersive mode, and prepares layout params for an overlay panel
 * that spans the display.
 */
package com.tencent.codev_icreate.template

import android.app.Activity
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.tencent.videocut.utils.ScreenUtils

object ViewWindowSetting {
    /**
     *大视图窗口设置(全屏设置)
     */
    fun setDialogFullWindow(window: Window?) {
        // A null window is ignored without error.
        if (null != window) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            )
            // Hides the status and navigation bars while content is laid out beneath them. With
            // IMMERSIVE_STICKY, a swipe shows the bars only briefly and they hide again without
            // the app's help.
            val mode: Int = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            window.decorView.systemUiVisibility = mode

            // 适配刘海屏
            if (Build.VERSION.SDK_INT >= 28) { // Android 9.0 (API level 28)
                // On API 28 and above, short-edges mode lets the window extend into the display
                // cutout area.
                val params: WindowManager.LayoutParams = window.attributes
                params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
    }

    /**
     * 设置窗口布局参数
     */
    fun setLayoutParams(activity: Activity, layoutParams: WindowManager.LayoutParams) {
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
        // Assigning replaces any flags already set on layoutParams. NOT_FOCUSABLE keeps key input
        // with the activity, and NOT_TOUCH_MODAL passes touches outside the window to the windows
        // behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or
                WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        layoutParams.gravity = Gravity.START

        layoutParams.format = PixelFormat.TRANSLUCENT
        layoutParams.width = ScreenUtils.getDisplayWidth(activity)
        layoutParams.height = ScreenUtils.getDisplayHeight(activity)
        // A panel window attaches to the focused view's window token. This is null when no view in
        // the activity has focus.
        layoutParams.token = activity.currentFocus?.windowToken
    }
}
