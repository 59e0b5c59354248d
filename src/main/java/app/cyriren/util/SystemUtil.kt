/*
 * Provides device helpers for permissions: opening a permission screen for this app, detecting a
 * vendor system UI from system properties, and checking an app-ops value through a hidden method.
 * isMiui caches its answer through MMKVUtil. Every method catches failures and reports them as
 * false.
 */
package app.cyriren.util

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import com.alletia.cyriren.utils.SystemPropertyUtil

object SystemUtil {

    /**
     * First tries the vendor permission editor action with this package name. If starting it
     * throws, for example because no activity handles the action, it opens the standard app
     * details settings page instead. Returns false only when both attempts throw.
     */
    fun openPermissionSettings(context: Context): Boolean {
        return try {
            val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
            intent.addCategory("android.intent.category.DEFAULT")
            intent.putExtra("extra_pkgname", context.packageName)
            context.startActivity(intent)
            true
        } catch (th: Throwable) {
            th.printStackTrace()
            Log.e("SystemUtil", "gotoXiaomiPermSetting e:$th")
            try {
                val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                intent.data = Uri.parse("package:" + context.packageName)
                context.startActivity(intent)
                true
            } catch (th2: Throwable) {
                Log.e("SystemUtil", "gotoXiaomiPermSetting new e:$th2")
                false
            }
        }
    }

    fun isMiui(): Boolean {
        try {
            // -1 means not yet detected. After the first detection, 1 or 0 is stored. Without an
            // initialized MMKVUtil, the get always yields -1 and the put does nothing, so
            // detection repeats on every call.
            val flag = MMKVUtil.getInt("is_miui", -1)
            if (flag == -1) {
                val vcode = SystemPropertyUtil.getProperty("ro.miui.ui.version.code", "")
                val vname = SystemPropertyUtil.getProperty("ro.miui.ui.version.name", "")
                val isMiui = vcode!!.isNotEmpty() || vname!!.isNotEmpty()
                MMKVUtil.putInt("is_miui", if (isMiui) 1 else 0)
                return isMiui
            }
            return flag == 1
        } catch (th: Throwable) {
            th.printStackTrace()
            Log.e("SystemUtil", "isMIUI e:$th")
            return false
        }
    }

    fun hasShortcutPermission(context: Context): Boolean {
        // AppOpsManager exists from API 19, so older devices report false.
        if (Build.VERSION.SDK_INT < 19) {
            return false
        }
        try {
            val appOppsManager = context.getSystemService("appops")
            if (appOppsManager is AppOpsManager) {
                val appName = context.applicationContext.packageName
                val applicationInfo = context.applicationInfo
                val uid = applicationInfo.uid
                val checkOpNoThrowMethod = appOppsManager.javaClass.getDeclaredMethod(
                    "checkOpNoThrow",
                    Integer.TYPE,
                    Integer.TYPE,
                    String::class.java
                )
                val obj =
                    checkOpNoThrowMethod.invoke(appOppsManager, 10017, uid, appName) as? Int
                // checkOpNoThrow is found by reflection, and a lookup or invoke failure falls into
                // the catch. A non-Int result becomes null, and only results 1 or 2 return true.
                return obj == 1 || obj == 2
            }
            return false
        } catch (th: Throwable) {
            th.printStackTrace()
            Log.e("SystemUtil", "hasShortcut2Xiaomi e:$th")
            return false
        }
    }
}
