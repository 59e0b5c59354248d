/*
 * Reports a successful widget add to AppWidgetHelper when the platform's pin callback arrives,
 * unless the "r_notify_ad_ret" config flag is off.
 */
package com.alletia.cyriren.appwidget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alletia.cyriren.utils.config.PBConfigMgr

/**
 * 收到 widget 添加的广播时，通知添加结果
 */
class WidgetPinnedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // If the config has no value for the flag, it counts as on.
        val enable =
            PBConfigMgr.getInstance().optBool("r_notify_ad_ret", true)
        if (enable) {
            AppWidgetHelper.notifyAddResult(
                context,
                true,
                AppWidgetHelper.NotifyAddResultFrom.BROADCAST_RECEIVER
            )
        }
    }
}
