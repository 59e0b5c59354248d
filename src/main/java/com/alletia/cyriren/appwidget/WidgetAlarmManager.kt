/*
 * Keeps widget data fresh in two ways: a one-shot elapsed-time alarm that broadcasts to
 * UserActionReceiver, and, when the double_alarm switch is on, a periodic WorkManager job running
 * ReqDataWork. enqueueOneTimeWork can also queue a single ReqDataWork run on demand.
 * startRegisterJob schedules both, while refreshAlarm and cancelAll tear them down. Both
 * scheduling paths only proceed while hasAnyWidget reports a widget. The alarm interval and the
 * last trigger time are kept in MMKV.
 */
package com.alletia.cyriren.appwidget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.alletia.common.log.Logger2
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import app.cyriren.util.MMKVUtil
import java.util.concurrent.TimeUnit

object WidgetAlarmManager {

    /**
     * Rebuilds the same PendingIntent that setAlarm uses, with request code 3001 and the same
     * component and action, so AlarmManager matches it and drops the pending alarm. Extras do not
     * count toward that match.
     */
    private fun cancelAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            3001,
            createAlarmIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
        Logger2.info("WidgetAlarmMgr", "cancel alarm")
    }

    /**
     * setAlarm and cancelAlarm both build their intent here. If the action or receiver changes, an
     * alarm already set with the old intent can no longer be cancelled.
     */
    private fun createAlarmIntent(context: Context): Intent {
        return Intent(context, UserActionReceiver::class.java).apply {
            putExtra("from", "alarm")
            action = "com.alletia.cyriren.alarm_refresh_data"
        }
    }

    /**
     * Sets one alarm only; it does not repeat, so another call is needed after it fires. Reusing
     * the same PendingIntent replaces any alarm still pending rather than adding a second one.
     */
    private fun setAlarm(context: Context) {
        try {
            if (!AppWidgetHelper.hasAnyWidget(context)) {
                Logger2.error("WidgetAlarmMgr", "widget not installed, setAlarm should not be called!")
                return
            }
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                3001,
                createAlarmIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val interval = getAlarmInterval()
            // Based on time since boot, so changing the wall clock does not move the trigger.
            // ELAPSED_REALTIME does not wake a sleeping device.
            val triggerTime = SystemClock.elapsedRealtime() + interval
            Logger2.info(
                "WidgetAlarmMgr",
                "set alarm with configInterval:configInterval final interval:$interval, trigger at $triggerTime"
            )
            // From API 23, setAndAllowWhileIdle lets the alarm fire during Doze; older versions
            // fall back to plain set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME,
                    triggerTime,
                    pendingIntent
                )
            } else {
                alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME,
                    triggerTime,
                    pendingIntent
                )
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger2.exception("WidgetAlarmMgr", "", e)
        }
    }

    /**
     * Runs ReqDataWork every 900000 ms (15 minutes) with a 300000 ms (5 minute) flex window, only
     * on a connected network. Failed runs retry with exponential backoff starting at 10 seconds.
     */
    private fun schedulePeriodicWork(context: Context) {
        try {
            if (!AppWidgetHelper.hasAnyWidget(context)) {
                Logger2.error(
                    "WidgetAlarmMgr",
                    "widget not installed, setWorkRequest should not be called!"
                )
                return
            }
            val data = Data.Builder().apply {
                putString("name", "periodic")
                putString("from", "periodic")
                putLong("ts", System.currentTimeMillis())
            }.build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val periodicReq =
                PeriodicWorkRequest.Builder(
                    ReqDataWork::class.java,
                    900000L,
                    TimeUnit.MILLISECONDS,
                    300000L,
                    TimeUnit.MILLISECONDS
                )
                    .setInputData(data)
                    .addTag("req_data_worker_tag")
                    .setConstraints(constraints)
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        10,
                        TimeUnit.SECONDS
                    )
                    .build()
            // REPLACE cancels an existing game_info_work and restarts its period, so each call
            // resets the schedule and the ts in the input data.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniquePeriodicWork(
                    "game_info_work",
                    ExistingPeriodicWorkPolicy.REPLACE,
                    periodicReq
                )
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger2.exception("WidgetAlarmMgr", "", e)
        }
    }

    /**
     * Each cancel has its own try block, so a failure in one still lets the other run. Only work
     * tagged req_data_worker_tag is cancelled; the untagged one_time_req work stays queued.
     */
    fun cancelAll(context: Context) {
        try {
            WorkManager.getInstance(context.applicationContext).cancelAllWorkByTag("req_data_worker_tag")
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger2.exception("WidgetAlarmMgr", "", e)
        }
        try {
            cancelAlarm(context)
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger2.exception("WidgetAlarmMgr", "", e)
        }
    }

    /**
     * Converts the stored seconds to milliseconds. Values outside the range of 10 s to just under
     * 24 h fall back to 10 s rather than being clamped. For example, 60 gives 60000, an unset 0
     * gives 10000, and 86400 gives 86400000, which until excludes, so it also gives 10000.
     */
    fun getAlarmInterval(): Long {
        val configInterval =
            MMKVUtil.getInt("alarm_interval", 0) * 1000L
        if (configInterval !in 10000 until 86400000) {
            return 10000
        }
        return configInterval
    }

    /** Records when the refresh alarm last fired; the debug line of the widgets shows it. */
    fun markAlarmTriggered() {
        MMKVUtil.putLong("alarm_trigger_time", System.currentTimeMillis())
    }

    /**
     * Returns 0 until markAlarmTriggered has run at least once.
     */
    fun getAlarmTriggerTime(): Long = MMKVUtil.getLong("alarm_trigger_time", 0L)

    /**
     * Unlike the other scheduling methods, this one skips the installed-widget check. Its unique
     * name with REPLACE means a newer call cancels a still-pending run and keeps only the latest
     * from.
     */
    fun enqueueOneTimeWork(context: Context, from: String) {
        try {
            val data = Data.Builder().also {
                it.putString("name", "one_time")
                it.putLong("ts", System.currentTimeMillis())
                it.putString("from", from)
            }.build()
            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            OneTimeWorkRequest.Builder(ReqDataWork::class.java)
                .setConstraints(constraints)
                .setInputData(data)
                .build().let {
                    WorkManager.getInstance(context)
                        .enqueueUniqueWork(
                            "one_time_req",
                            ExistingWorkPolicy.REPLACE,
                            it
                        )
                }

        } catch (e: Throwable) {
            e.printStackTrace()
            Logger2.exception("WidgetAlarmMgr", "", e)
        }
    }

    /**
     * hasAnyWidget runs outside any try block, so its exceptions reach the caller; the two
     * scheduling calls catch their own.
     */
    fun startRegisterJob(context: Context) {
        if (!AppWidgetHelper.hasAnyWidget(context)) {
            Logger2.error(
                "WidgetAlarmMgr",
                "widget not installed, startRegisterJob should not be called!"
            )
            return
        }
        // 开启双闹钟时，同时注册周期任务
        if (WidgetConfigMgr.optBool("double_alarm", false)) {
            schedulePeriodicWork(context)
        }
        // The alarm is set whatever the flag says, so the periodic work only ever adds to it.
        setAlarm(context)
    }

    /**
     * 若没有组件，则清除周期任务和闹钟
     */
    fun refreshAlarm(context: Context) {
        // When widgets are present nothing is rescheduled here; scheduling is left to
        // startRegisterJob.
        if (!AppWidgetHelper.hasAnyWidget(context)) {
            Logger2.debug("WidgetAlarmMgr", "widget was not installed, will clear alarm")
            cancelAll(context)
        } else {
            Logger2.debug("WidgetAlarmMgr", "widget was installed, keep alarm")
        }
    }
}
