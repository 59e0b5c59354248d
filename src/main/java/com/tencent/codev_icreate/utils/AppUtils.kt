/*
 * Answers whether the app behind a share platform is installed, and loads app icons, through the
 * package manager. Each platform maps to a list of package names, so a platform with two variants
 * counts as installed when either one is present. Lookups that throw are logged and treated as
 * absent.
 */
package com.tencent.codev_icreate.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import com.tencent.codev_icreate.share.CodeVSharePlatform

object AppUtils {

    // 哔哩哔哩包名
    private val bPackageName = listOf("tv.danmaku.bili")
    // 抖音包名
    private val dyPackageName = listOf("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite")
    // 小红书包名
    private val xhsPackageName = listOf("com.xingin.xhs")
    // 快手、快手极速版包名
    private val ksPackageName = listOf("com.smile.gifmaker", "com.kuaishou.nebula")
    private val tapPackageName = listOf("com.taptap")
    private val qqPackageName = listOf("com.tencent.mobileqq")
    private val wxPackageName = listOf("com.tencent.mm")
    private val zwPackageName = listOf("com.tencent.apps.valorant")

    // 判断是否安装相应应用（无法获取PackageManager时视为已安装）
    private fun isAppInstalled(packageName: String, context: Context?): Boolean {
        val pm = context?.packageManager
        if (pm != null) {
            try {
                pm.getPackageInfo(packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                Logger.e(e.message.toString())
                return false
            } catch (e: Exception) {
                Logger.e(e.message.toString())
                return false
            }
        }
        return true
    }

    // 判断是否安装了分享的app
    fun checkInstall(activity: Activity?, sharePlatform: String): Boolean {
        // Stays false for a platform string that no branch matches. It becomes true once any
        // listed package is found, and the loops do not stop early.
        var install = false
        when (sharePlatform) {
            "SharePlatformDouyin" -> {
                for (packageName in dyPackageName) {
                    // A null activity gives a null context here, so every matched platform is
                    // reported as installed.
                    if (isAppInstalled(packageName, activity?.baseContext)) {
                        install = true
                    }
                }
            }

            "SharePlatformBilibili" -> {
                for (packageName in bPackageName) {
                    if (isAppInstalled(packageName, activity?.baseContext)) {
                        install = true
                    }
                }
            }

            "SharePlatformKuaishou" -> {
                for (packageName in ksPackageName) {
                    if (isAppInstalled(packageName, activity?.baseContext)) {
                        install = true
                    }
                }
            }

            "SharePlatformXhs" -> {
                for (packageName in xhsPackageName) {
                    if (isAppInstalled(packageName, activity?.baseContext)) {
                        install = true
                    }
                }
            }
            "SharePlatformTapTap" -> {
                for (packageName in tapPackageName) {
                    if (isAppInstalled(packageName, activity?.baseContext)) {
                        install = true
                    }
                }
            }
            CodeVSharePlatform.QQFiends.nameId -> {
                for (packageName in qqPackageName) {
                    if (isAppInstalled(packageName, activity?.baseContext)) {
                        install = true
                    }
                }
            }
            CodeVSharePlatform.ZW.nameId -> {
                for (packageName in zwPackageName) {
                    if (isAppInstalled(packageName, activity?.baseContext)) {
                        install = true
                    }
                }
            }
            CodeVSharePlatform.WechatFriends.nameId -> {
                for (packageName in wxPackageName) {
                    if (isAppInstalled(packageName, activity?.baseContext)) {
                        install = true
                    }
                }
            }
        }

        return install
    }

    // 获取应用图标
    fun getAppIcon(packageName: String?, context: Context?): Drawable? {
        // Returns null for a null context, for a null or empty package name, or for a package
        // whose icon lookup throws.
        val pm = context?.packageManager ?: return null
        return try {
            if (packageName.isNullOrEmpty()) null else pm.getApplicationIcon(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.e(e.message.toString())
            null
        } catch (e: Exception) {
            Logger.e(e.message.toString())
            null
        }
    }
}
