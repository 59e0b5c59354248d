package com.alletia.flutter.util

import android.app.Activity
import androidx.core.app.ActivityCompat
import java.util.HashMap

object PermissionDispatcher {

    /**
     * One listener per request code; a new request with the same code replaces the earlier
     * listener.
     */
    private val callbacks = HashMap<Int, PermissionResultListener>()

    /**
     * Dispatch the permissions, grantResults.
     * @param requestCode The request code passed in [requestPermissions].
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions. Never null.
     */
    fun dispatchResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A result for an unregistered code is ignored, and the listener is dropped after one
        // dispatch.
        val callback = callbacks.remove(requestCode)
        callback?.onRequestPermissionsResult(permissions, grantResults)
    }

    fun requestPermissions(context: Activity, requestCode: Int, permissions: Array<String>, callback: PermissionResultListener) {
        // Registered before the request is sent, so the result always finds the listener.
        callbacks[requestCode] = callback
        ActivityCompat.requestPermissions(context, permissions, requestCode)
    }
}
