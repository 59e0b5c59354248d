/*
 * Opens the app's permission settings, detects the vendor UI from system properties and queries an
 * app-op through reflection. Each method catches every Throwable and reports failure as false.
 * isMiui keeps its answer in MmkvUtil, so unless MmkvUtil.init has run, it reads the properties on
 * every call.
 */
package com.alletia.cyriren.utils

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import java.lang.reflect.Method

object SystemUtil {
    private const val TAG = "SystemUtil"

    /**
     * Tries the vendor permission-editor action first. Only if starting it throws does it open the
     * standard app-details screen for this package. Returns true when either startActivity call
     * returns without throwing.
     */
    fun openPermissionSettings(context: Context): Boolean {
        var result = false
        try {
            val localIntent = Intent("miui.intent.action.APP_PERM_EDITOR")
            localIntent.addCategory(Intent.CATEGORY_DEFAULT)
            localIntent.putExtra("extra_pkgname", context.packageName)
            context.startActivity(localIntent)
            result = true
        } catch (e: Throwable) {
            e.printStackTrace()
            Log.e(TAG, "gotoXiaomiPermSetting e:$e")

            try {
                val localIntent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                localIntent.data = Uri.parse("package:" + context.packageName)
                context.startActivity(localIntent)
                result = true
            } catch (tr: Throwable) {
                Log.e(TAG, "gotoXiaomiPermSetting new e:$tr")
            }
        }
        return result
    }

    fun isMiui():Boolean {

        var result = false

        try {

            // The stored value is -1 for unknown, 1 for detected and 0 for not detected. An
            // uninitialized MmkvUtil also returns -1.
            var isMiui = MmkvUtil.getInt("is_miui", -1)

            if (isMiui == -1) {
                var codeName =
                    SystemPropertyUtil.getProperty("ro.miui.ui.version.code", "")
                var versionName =
                    SystemPropertyUtil.getProperty("ro.miui.ui.version.name", "")

                // Either property being non-empty counts as detected. A null from getProperty
                // makes !! throw, and the catch then returns false without storing anything.
                result = codeName!!.isNotEmpty() || versionName!!.isNotEmpty()
                isMiui = if (result) 1 else 0

                MmkvUtil.putInt("is_miui", isMiui)
            } else {
                result = isMiui == 1
            }

        } catch (e: Throwable) {
            e.printStackTrace()
            Log.e(TAG, "isMIUI e:$e")
        }
        return result
    }

    /**
     * Calls checkOpNoThrow by reflection with op 10017, this app's uid and its package name.
     * Returns true only when that call returns 1 or 2. Below API 19, or when the service lookup,
     * method lookup or call fails, the result is false.
     */
    fun hasXiaomiShortcutPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < 19) {
            return false
        }
        var result = false
        try {

            val systemService = context.getSystemService(Context.APP_OPS_SERVICE)
            if (systemService is AppOpsManager) {
                var mgr: AppOpsManager = systemService
                val str = context.applicationContext.packageName
                val uid = context.applicationInfo.uid
                val checkOp: Method = mgr::class.java.getDeclaredMethod(
                    "checkOpNoThrow",
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    String::class.java
                )
                val invoke = checkOp.invoke(systemService, 10017, uid, str)
                if (invoke is Int) {
                    result = (invoke == 1 || invoke == 2)
                }
            }

        } catch (e: Throwable) {
            e.printStackTrace()
            Log.e(TAG, "hasShortcut2Xiaomi e:$e")
        }
        return result
    }
}
