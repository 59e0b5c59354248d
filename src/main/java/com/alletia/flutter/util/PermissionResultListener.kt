package com.alletia.flutter.util

/**
 * The listener interface for receiving permission result
 */
interface PermissionResultListener {

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked from [PermissionDispatcher.dispatchResult].
     *
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions. Never null.
     */
    fun onRequestPermissionsResult(permissions: Array<String>, grantResults: IntArray)
}
