/*
 * Decides device-specific widget and orientation behaviour by matching a lowercase brand.sdk.model
 * string against JSON string arrays read from PBConfigMgr. Each array has an inline default list.
 * isCurDeviceInWhiteList is the shared matcher behind the guide and rotation checks. The
 * permission check instead requires both a boolean config flag and a MIUI shortcut-permission
 * probe.
 */
package com.alletia.cyriren.utils

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.common.log.AppLog
import com.alletia.cyriren.utils.config.PBConfigMgr
import java.util.Locale

object DeviceUtils {
    private const val TAG = "DeviceUtils"

    /**
     * Example: brand OPPO, SDK 33 and model CPH2305 give "oppo.33.cph2305". Root locale keeps
     * lowercasing independent of the user's language.
     */
    fun getDeviceInfo() = "${Build.BRAND}.${Build.VERSION.SDK_INT}.${Build.MODEL}".lowercase(Locale.ROOT)

    /**
     * Returns false for an empty string, a JSON null, an empty array or unparsable input; parse
     * errors are caught and logged instead of thrown.
     */
    fun isCurDeviceInWhiteList(jsonArrayStr: String): Boolean {
        try {
            if (jsonArrayStr.isNotEmpty()) {
                val type = object : TypeToken<List<String>>() {}.type
                val whiteList: List<String>? = Gson().fromJson(jsonArrayStr, type)
                if (!whiteList.isNullOrEmpty()) {
                    val curDeviceInfo = getDeviceInfo()
                    AppLog.debug(TAG, "isCurDeviceInWhiteList curDeviceInfo:$curDeviceInfo")
                    for (deviceInfo in whiteList) {
                        // Prefix match, case-insensitive on both sides: "oppo" matches every OPPO
                        // device, while "oppo.33" also limits the match to SDK 33.
                        if (curDeviceInfo.startsWith(deviceInfo.lowercase(Locale.ROOT))) {
                            return true
                        }
                    }
                }
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            AppLog.error(TAG, "please check input param whether is a json array string!", throwable)
        }
        return false
    }

    fun isWidgetGuideDevice(): Boolean {
        val launchWidgetGuideCfg = PBConfigMgr.getInstance().getString("widget_guide_manu", "[\"oppo\", \"vivo\", \"realme\", \"oneplus\", \"iqoo\"]")
        AppLog.info(TAG, " brand:${Build.BRAND} launchWidgetGuideCfg:$launchWidgetGuideCfg")
        return isCurDeviceInWhiteList(launchWidgetGuideCfg)
    }

    /**
     *
     * 判断当前Activity是否需要转成竖屏
     **/
    fun isNeedRotateToPortrait(context: Context): Boolean {
        try {
            // Only a config lookup failure reaches the catch, because the matcher already handles
            // its own errors; either way the result is false.
            val cfgRotatePortraitDevice = PBConfigMgr.getInstance().getString("rotate_portrait_device", "[\"infinix\",\"tecno\"]")
            if (isCurDeviceInWhiteList(cfgRotatePortraitDevice)) {
                AppLog.info(TAG, "cur device is in white list")
                return true
            } else {
                AppLog.debug(TAG, "cur device is not in white list, device info:${getDeviceInfo()}")
            }
        } catch (throwable: Throwable) {
            AppLog.error(TAG, "isNeedRotateToPortrait", throwable)
        }
        return false
    }

    fun isReqPermBeforePinWidget(context: Context): Boolean {
        val cfgReqPermBeforePinWidget = PBConfigMgr.getInstance().getBoolean("req_perm_before_pin_widget", false)
        val isReqShortcutPermForWidget = isReqShortcutPermForWidget(context)
        // Both calls run before the AND, so the MIUI probe and its log happen even when the config
        // flag is false.
        return cfgReqPermBeforePinWidget && isReqShortcutPermForWidget
    }

    fun isReqShortcutPermForWidget(context: Context): Boolean {
        var result = false
        try {
            // The probe runs only on MIUI. Any exception from SystemUtil is swallowed, which
            // leaves result false.
            if (SystemUtil.isMiui() && SystemUtil.hasXiaomiShortcutPermission(context)) {
                result = true
            }
        } catch (throwable: Throwable) {
            //ignore
        }
        Log.d(TAG, "needReqShortcutPermForWidget  result:$result")
        return result
    }
}
