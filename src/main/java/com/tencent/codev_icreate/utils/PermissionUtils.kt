/*
 * Asks for WRITE_EXTERNAL_STORAGE only when it is not already granted. 999 is the request code the
 * activity gets back in onRequestPermissionsResult.
 */
package com.tencent.codev_icreate.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtils {
    fun tryRequestPermission(activity: Activity) {
        if (ContextCompat.checkSelfPermission(
                activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 999
            )
        }
    }
}
