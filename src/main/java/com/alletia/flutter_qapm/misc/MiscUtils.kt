/*
 * Decides whether the app is in the foreground by asking the ActivityManager for running processes
 * and looking for one whose name equals the app's package name and whose importance is foreground.
 * isAppOnForeground first resolves the package name and the process list. It returns false when
 * either is unavailable, and otherwise scans the list.
 */
package com.alletia.flutter_qapm.misc

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.util.Log

class MiscUtils {
    companion object AppForegroundHelper {
        private fun getAppPackageName(context: Context) : String? {
            try {
                return context.packageManager.getPackageInfo(context.packageName, 0).packageName
            } catch (e: Exception) {
                Log.e("QAPMMiscUtils", "[getAppPackageName] err:${e}")
            }
            // On failure this returns "unknown", which is not blank, so isAppOnForeground still
            // scans and simply finds no matching process.
            return "unknown"
        }

        private fun isProcessForeground(process: RunningAppProcessInfo, pkgName: String) : Boolean {
            // Only a process named exactly like the package matches; a process with any other name
            // never counts.
            return process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && pkgName == process.processName
        }

        fun isAppOnForeground(context: Context) : Boolean {
            var appProcesses: List<RunningAppProcessInfo>? = null
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            val pkgName = getAppPackageName(context)
            if (activityManager != null) {
                try {
                    appProcesses = activityManager?.runningAppProcesses
                } catch (throwable: Throwable) {
                    Log.e("QAPMMiscUtils", "[isAppOnForeground] err: ${throwable}")
                }
            }
            // A failed or denied process query leaves appProcesses null, so the answer falls back
            // to false.
            if (appProcesses == null || pkgName.isNullOrBlank()) {
                Log.e("QAPMMiscUtils", "[isAppOnForeground] appProcesses == null || pkgName.isNullOrBlank()")
                return false
            }

            val ifForeground: Boolean = appProcesses.any { process -> isProcessForeground(process, pkgName)}
            Log.e("QAPMMiscUtils", "[isAppOnForeground] = $ifForeground")
            return ifForeground
        }
    }
}
