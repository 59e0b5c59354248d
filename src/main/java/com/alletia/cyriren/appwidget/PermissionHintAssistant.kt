/*
 * Stores widget timestamps under fixed MMKV keys and decides whether the permission hint should
 * appear. OnePixelActivity records the cancel click, and UserActionReceiver records each alarm
 * refresh. shouldShowHint combines these with a server interval: no hint for five days after a
 * cancel, none when the interval is 0, and otherwise a hint once the time since the last alarm
 * refresh, or since install, passes the interval.
 */
package com.alletia.cyriren.appwidget

import app.cyriren.util.MMKVUtil
import com.alletia.common.log.Logger2
import kotlin.math.abs

object PermissionHintAssistant {

    /**
     * 清除安装时间
     */
    fun clearInstallTime() {
        // The match is exact equality, so only this one key is removed.
        MMKVUtil.removeMatching {
            it == "widget_install_time"
        }
    }

    /**
     * 清除最近模拟数据拉取时间
     */
    fun clearLastAutoRefreshTime() {
        MMKVUtil.removeMatching {
            it == "widget_last_refresh_time"
        }
    }

    /**
     * 保存用户在一键权限界面，点击取消的时机
     */
    fun saveClickCancelTime() {
        MMKVUtil.putLong("widget_click_cancel", System.currentTimeMillis())
    }

    /**
     * 最近插件通知刷新的时间
     */
    fun saveLastRefreshTime() {
        MMKVUtil.putLong("widget_last_refresh_time", System.currentTimeMillis())
    }

    /**
     * 保存安装的时间
     */
    fun saveInstallTime() {
        MMKVUtil.putLong("widget_install_time", System.currentTimeMillis())
    }

    /**
     * 清空用户点击取消时间
     */
    fun clearClickCancel() {
        // The key is set to 0 rather than removed, and shouldShowHint treats anything not above 0
        // as never clicked.
        MMKVUtil.putLong("widget_click_cancel", 0L)
    }

    fun shouldShowHint(): Boolean {
        // 如果用户点击过取消，5天内不再显示
        val clickCancel = MMKVUtil.getLong("widget_click_cancel", 0L)
        if (clickCancel > 0) {
            // Five days is 432,000,000 ms, and abs also holds back the hint when the stored time
            // lies in the future.
            if (abs(System.currentTimeMillis() - clickCancel) < 5 * 24 * 60 * 60 * 1000L) {
                Logger2.info("PermissionHintAssistant", "userClickCancel $clickCancel")
                return false
            }
        }

        val interval =
            MMKVUtil.getInt("show_permission_hint_interval", -1) * 1000 // 默认1小时, 单位秒
        var finalInterval = 60 * 60 * 1000 // 默认1小时

        // 如果interval，最小为0，为0意味着，不再显示
        if (interval == 0) {
            Logger2.info("PermissionHintAssistant", "interval is 0, switch off by server config")
            return false
        }

        if (interval >= 0) {
            finalInterval = interval
        }

        val installedTime: Long =
            MMKVUtil.getLong("widget_install_time", -1).let {
                if (it == -1L) {
                    // 如果当前的安装时间没有保存，将当前时间作为安装时间并保存
                    System.currentTimeMillis().also {
                        saveInstallTime()
                    }
                } else {
                    it
                }
            }

        val lastAutoRefreshTime = MMKVUtil.getLong("widget_last_refresh_time", -1)

        val fixedLastRefreshTime =
            lastAutoRefreshTime.let {
                if (it == -1L) {
                    installedTime
                } else {
                    it
                }
            }

        val delta = abs(fixedLastRefreshTime - System.currentTimeMillis())

        Logger2.info(
            "PermissionHintAssistant", "shouldShowHint installedTime: $installedTime " +
                    "interval:$interval " +
                    "lastAutoRefreshTime: $lastAutoRefreshTime " +
                    "fixedLastRefreshTime: $fixedLastRefreshTime " +
                    "delta:$delta , finalInterval: $finalInterval"
        )

        // With the default hour, a last refresh two hours ago gives 7,200,000 > 3,600,000, which
        // returns true. The comparison is strict, so exactly one hour returns false.
        return delta > finalInterval
    }
}
