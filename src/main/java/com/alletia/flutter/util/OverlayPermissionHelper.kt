/*
 * Decides whether the app may draw overlay windows, picks the window type for an overlay, and
 * opens the system settings screen where the user grants that permission. Both the type lookup and
 * the permission request branch on the API level: before 23 no runtime grant exists, so overlays
 * count as allowed and a request does nothing. getOverlayWindowType returns -1 when the permission
 * is missing, so callers must check the result before using it as a LayoutParams type.
 */
package com.alletia.flutter.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager

class OverlayPermissionHelper {
    companion object {
        /**
         * 是否可以显示悬浮窗，23 以下默认可以
         */
        fun canDrawOverlays(context: Context): Boolean {
            return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context)
        }

        /**
         * 查询应该使用的弹窗 type 不同安卓版本系统权限有区别，需谨慎使用，没有权限时返回 -1
         */
        fun getOverlayWindowType(context: Context): Int {
            return when {
                // TYPE_TOAST is returned up to API 24 without any permission check.
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.N -> {
                    WindowManager.LayoutParams.TYPE_TOAST
                }
                // API 25 needs the permission before it can use TYPE_PHONE.
                Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 -> {
                    if (Settings.canDrawOverlays(context)) {
                        WindowManager.LayoutParams.TYPE_PHONE
                    } else {
                        -1
                    }
                }
                else -> {
                    // API 26 and above require TYPE_APPLICATION_OVERLAY.
                    if (canDrawOverlays(context)) {
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    } else {
                        -1
                    }
                }
            }
        }

        /**
         * 跳转到系统设置页申请悬浮窗权限
         *
         * @param context
         * @param requestCode
         */
        fun requestOverlayPermission(context: Context, requestCode: Int) {
            if (Build.VERSION.SDK_INT < 23) {
                return
            }
            val overlayPermissionIntent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.packageName)
            )
            // Starting from an Activity lets requestCode come back through onActivityResult; any
            // other Context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            if (context is Activity) {
                context.startActivityForResult(
                    overlayPermissionIntent,
                    requestCode
                )
            } else {
                overlayPermissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(overlayPermissionIntent)
            }
        }
    }
}
