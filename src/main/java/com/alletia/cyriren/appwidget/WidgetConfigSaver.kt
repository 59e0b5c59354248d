package com.alletia.cyriren.appwidget

import android.content.Context
import com.alletia.common.log.AppLog
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.utils.MmkvUtil

object WidgetConfigSaver {

    fun saveConfig(context: Context, data: BaseWidgetReply?) {
        try {
            // Nothing is saved when the reply or its config is null.
            val config = data?.config
            if (data == null || config == null) {
                AppLog.warn("ConfigMgr", "saveConfig data is null, return")
                return
            }

            WidgetConfigMgr.saveConfig((data.kv))
            val newAlarmInterval = config.aRefreshTime
            // An unset key reads as 0, so the first nonzero interval (e.g. 0 to 30) reschedules
            // alarms.
            val oldAlarmInterval = MmkvUtil.getInt("alarm_interval", 0)
            // The new value is stored before rescheduling, which sets the alarm from it. A
            // negative old or new value skips rescheduling, but the new value is still stored.
            MmkvUtil.putInt("alarm_interval", config.aRefreshTime)
            if (oldAlarmInterval >= 0 && newAlarmInterval >= 0 && oldAlarmInterval != newAlarmInterval) {// config changed
                AppLog.info("ConfigMgr", "config changed, setAlarm now")
                WidgetAlarmManager.startRegisterJob(context)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            AppLog.error("ConfigMgr", "", t)
        }
    }
}
