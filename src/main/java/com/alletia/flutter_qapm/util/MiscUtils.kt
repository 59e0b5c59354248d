/*
 * Checks whether this app's own process is listed as foreground by ActivityManager, getting the
 * package name through PackageManager; a failed lookup gives false.
 */
package com.alletia.flutter_qapm.util

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.util.Log

class MiscUtils {

    companion object {
        private fun getAppPackageName(context: Context): String? {
            return try {
                // On failure this returns "unknown", which is not blank, so isAppOnForeground goes
                // on and matches only a process named exactly that.
                context.packageManager.getPackageInfo(context.packageName, 0).packageName
            } catch (exception: Exception) {
                Log.e("QAPMMiscUtils", "[getAppPackageName] err:$exception")
                "unknown"
            }
        }

        private fun isProcessForeground(process: ActivityManager.RunningAppProcessInfo, pkgName: String?): Boolean {
            // The process name must equal the package name exactly, so a secondary process named
            // with a ":suffix" never matches.
            return process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && pkgName == process.processName
        }

        fun isAppOnForeground(context: Context): Boolean {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            val pkgName = getAppPackageName(context)
            // A throw from runningAppProcesses or a null list both end in a false result below.
            val appProcesses: List<RunningAppProcessInfo>? = try {
                activityManager?.runningAppProcesses
            } catch (t: Throwable) {
                Log.e("QAPMMiscUtils", "[isAppOnForeground] err: $t")
                null
            }
            if (appProcesses == null || pkgName.isNullOrBlank()) {
                Log.e("QAPMMiscUtils", "[isAppOnForeground] appProcesses == null || pkgName.isNullOrBlank()")
                return false
            }
            var result = false
            // Stops at the first foreground match; an empty list leaves result false.
            for (process in appProcesses) {
                if (isProcessForeground(process, pkgName)) {
                    result = true
                    break
                }
            }
            Log.e("QAPMMiscUtils", "[isAppOnForeground] = $result")
            return result
        }
    }
}
