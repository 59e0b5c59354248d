/*
 * Requests, checks and maps the overlay permission to a window type across Android versions.
 * Before API 23 there is no runtime overlay permission, so requesting does nothing and checking
 * always reports true.
 */
package com.alletia.flutter.support

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager

@SuppressLint("InlinedApi")
class OverlayPermission {
    companion object {
        //获取权限
        fun requestOverlayPermission(context: Context, requestCode: Int) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return
            }
            val intent =
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            intent.data = Uri.parse("package:" + context.packageName)
            // An Activity gets the result back under requestCode; other contexts only open the
            // settings screen and receive no result.
            if (context is Activity) {
                context.startActivityForResult(intent, requestCode)
            } else {
                //非Activity的Context需要添加Intent.FLAG_ACTIVITY_NEW_TASK标记
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }

        //检查悬浮窗权限
        fun canDrawOverlays(context: Context): Boolean {
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                true
            } else Settings.canDrawOverlays(context)
        }

        /**
         * Up to API 24 this returns TYPE_TOAST without checking permission; on API 25 it returns
         * TYPE_PHONE and from API 26 TYPE_APPLICATION_OVERLAY, each only when overlays are
         * allowed, otherwise -1.
         */
        fun getOverlayWindowType(context: Context): Int {
            return when {
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.N -> { WindowManager.LayoutParams.TYPE_TOAST }
                Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 -> { if (Settings.canDrawOverlays(context)) WindowManager.LayoutParams.TYPE_PHONE else -1 }
                else -> { if (canDrawOverlays(context)) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else -1 }
            }
        }
    }
}
