/*
 * Receives the result of the resource preload that launchSdkPage starts. On code 0 it opens the
 * saved route as an activity in this app's package; any other code is only logged.
 */
package com.alletia.flutter

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.alletia.common.log.Logger2
import com.alletia.flutter.engine.AssetsInfo
import com.alletia.flutter.engine.ResLoadCallback

class LaunchResultCallback(private val context: Context, private val route: String) : ResLoadCallback {
    override fun onResult(code: Int, msg: String?, assets: AssetsInfo?) {
        if (code == 0) {
            // The Intent names only a package and data, so the route URI must match an intent
            // filter in this package. FLAG_ACTIVITY_NEW_TASK is required because the activity is
            // started from the application context.
            val intent = Intent()
            intent.setPackage(context.packageName)
            intent.data = Uri.parse(route)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.applicationContext.startActivity(intent)
        } else {
            Logger2.warn("CyrirenSDK", "launchSdkPage failed: $code $msg")
        }
    }
}
