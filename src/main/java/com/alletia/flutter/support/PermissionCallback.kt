/*
 * Receives the outcome of a permission request routed by PermissionHelper.
 */
package com.alletia.flutter.support

interface PermissionCallback {
    fun onRequestPermissionsResult(permissions: Array<String>, grantResults: IntArray)
}
