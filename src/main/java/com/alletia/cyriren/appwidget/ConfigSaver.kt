package com.alletia.cyriren.appwidget

import android.content.Context
import app.cyriren.util.MMKVUtil
import com.alletia.common.log.Logger2
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr

object ConfigSaver {
        /**
         * Nothing is saved when the reply or its config is null.
         */
        fun saveConfig(context: Context, reply:BaseWidgetReply?) {
            try {
                val config = reply?.config
                if(reply == null || config == null){
                    Logger2.warn("ConfigMgr","saveConfig data is null, return")
                    return
                }
                WidgetConfigMgr.saveConfig(reply.kv)

                // 如果刷新轮询在写配置之前的时间间隔 和 这次的不一致，立马重新注册定时任务
                val aRefreshTime = config.aRefreshTime
                // The stored interval is read before it is overwritten, so the comparison sees the
                // previous value; the new one is stored before the job is re-registered, which
                // sets the alarm from it. With nothing stored it reads 0, so a first positive
                // interval also re-registers the job. Negative values never trigger it.
                val oldInterval = MMKVUtil.getInt("alarm_interval", 0)
                MMKVUtil.putInt("alarm_interval", config.aRefreshTime)
                if (oldInterval >= 0 && aRefreshTime >= 0 && oldInterval != aRefreshTime) {
                    Logger2.info("ConfigMgr", "config changed, setAlarm now")
                    WidgetAlarmManager.startRegisterJob(context)
                }
                MMKVUtil.putInt("show_permission_hint_interval", config.permHintInterval)
            } catch (e: Throwable) {
                e.printStackTrace()
                Logger2.exception("ConfigMgr", "", e)
            }
        }
    }
