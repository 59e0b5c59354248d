/*
 * Checks whether a share platform's app is installed and loads an app's icon, both through the
 * PackageManager of the given Context. checkInstall picks one of the private package-name lists by
 * platform string and asks isAppInstalled about each entry. getAppIcon works on its own and turns
 * failed lookups into null.
 */
package com.tencent.icreate_unity_share.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import com.tencent.codev_icreate.utils.Logger

object AppUtils {
    /**
     * Each list holds every package name accepted for one platform. A platform counts as installed
     * if any one of them is found.
     */
    private val bPackageName = arrayListOf("tv.danmaku.bili")
    private val dyPackageName = arrayListOf("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite")
    private val xhsPackageName = arrayListOf("com.xingin.xhs")
    private val ksPackageName = arrayListOf("com.smile.gifmaker", "com.kuaishou.nebula")
    private val tapPackageName = arrayListOf("com.taptap")

    /**
     * Relies on getPackageInfo throwing NameNotFoundException for an absent package; the returned
     * info is not used.
     */
    private fun isAppInstalled(packageName: String, context: Context?): Boolean {
        return try {
            context?.packageManager?.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Returns null for a null or empty packageName or a null context, and logs the error then
     * returns null when the package is not found.
     */
    fun getAppIcon(packageName: String?, context: Context?): Drawable? {
        val packageManager = context?.packageManager
        return try {
            this.let {
                if (packageName.isNullOrEmpty()) null else packageManager?.getApplicationIcon(packageName)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.e(
                e.message.toString()
            )
            null
        }
    }
    
    /**
     * A platform string that matches no branch leaves the result false. The loop does not stop at
     * the first installed package, but the result is the same either way.
     */
    fun checkInstall(activity: Activity?, sharePlatform: String): Boolean {
        var isInstall = false
        when (sharePlatform) {
            "SharePlatformDouyin" -> dyPackageName.forEach {
                if (this.isAppInstalled(it, activity?.baseContext)) isInstall = true
            }

            "SharePlatformBilibili" -> bPackageName.forEach {
                if (this.isAppInstalled(it, activity?.baseContext)) isInstall = true
            }

            "SharePlatformXhs" -> xhsPackageName.forEach {
                if (this.isAppInstalled(it, activity?.baseContext)) isInstall = true
            }

            "SharePlatformKuaishou" -> ksPackageName.forEach {
                if (this.isAppInstalled(it, activity?.baseContext)) isInstall = true
            }

            "SharePlatformTapTap" -> tapPackageName.forEach {
                if (this.isAppInstalled(it, activity?.baseContext)) isInstall = true
            }
        }
        return isInstall
    }

}
