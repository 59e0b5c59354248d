/*
 * Exposes a fixed permission request code, 101, through a read-only property.
 */
package com.alletia.flutter.util

object PermissionRequestCode {
    private val REQUEST_CODE = 101
    val requestCode: Int
        get() = REQUEST_CODE

}
