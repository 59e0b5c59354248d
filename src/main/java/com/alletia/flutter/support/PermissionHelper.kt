/*
 * Keeps one callback per request code until the result arrives; dispatchPermissionResult must be
 * called from the activity's permission result handler for any callback to fire.
 */
package com.alletia.flutter.support

import android.app.Activity
import androidx.core.app.ActivityCompat

object PermissionHelper {
    private val callbacks = hashMapOf<Int, PermissionCallback?>()

    fun requestPermissions(context: Activity, requestCode: Int, permissions: Array<String>, callback: PermissionCallback) {
        // Reusing a code replaces the earlier callback.
        callbacks[requestCode] = callback
        ActivityCompat.requestPermissions(context, permissions, requestCode)
    }

    fun dispatchPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        callbacks[requestCode]?.onRequestPermissionsResult(permissions, grantResults)
        // Removed after one delivery, so a repeated result is ignored; an unknown code is ignored
        // too.
        callbacks.remove(requestCode)
    }
}
