/*
 * Decides when the widget's live socket should run, and wires up the system events that trigger
 * that decision. registerListener subscribes to screen on/off and connectivity broadcasts and
 * makes a first attempt. Those receivers call back into startWebSocket, which connects through
 * WebSocketMgr only if the feature flag allows it, the network is up and the screen is
 * interactive. Network and screen state live in companion fields shared by the setters, the checks
 * and the log output, and unregisterListener undoes the registration.
 */
package com.alletia.cyriren.appwidget.channel

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.PowerManager
import com.alletia.common.log.AppLog
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr

class RealConnectionMgr {
    companion object {
        // 网络和屏幕状态
        private var networkConnected = false
        private var screenOn = false
        /**
         * Kept so that only one connectivity receiver is registered at a time; unregisterListener
         * clears it.
         */
        private var networkReceiver: NetworkReceiver? = null

        /**
         * 判断是否应该实时链接
         * @param context
         */
        private fun shouldConnect(context: Context): Boolean {
            // Re-reads both states from the system instead of trusting the cached flags; any
            // exception means no connection.
            try {
                networkConnected = !AppWidgetHelper.isNetworkUnavailable(context)
                screenOn = isScreenInteractive(context)

                return networkConnected && screenOn

            } catch (e: Throwable) {
                AppLog.logThrowable("RealConnectionMgr", "", e)
            }

            return false
        }

        private fun isScreenInteractive(context: Context): Boolean {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return pm.isInteractive
        }

        fun registerListener(context: Context, screenStateReceiver: ScreenStateReceiver) {
            try {
                // Called with true as the fallback; when it yields false, no receiver is
                // registered and no connection is attempted.
                if (!WidgetConfigMgr.optBool("enable_foreground_ws", true)) {
                    AppLog.info("RealConnectionMgr", "disable foreground register ws.")
                    return
                }

                val filter = IntentFilter().apply {
                    addAction(Intent.ACTION_SCREEN_ON)
                    addAction(Intent.ACTION_SCREEN_OFF)
                }
                networkConnected = !AppWidgetHelper.isNetworkUnavailable(context)
                screenOn = isScreenInteractive(context)
                // The screen receiver is registered on every call, unlike the network receiver
                // guarded below.
                context.registerReceiver(screenStateReceiver, filter)


                if (networkReceiver == null) {
                    networkReceiver = NetworkReceiver()
                    val networkFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                    context.registerReceiver(networkReceiver, networkFilter)
                }


                AppLog.notice("RealConnectionMgr", "registerListener->start ws")
                startWebSocket(context)
            } catch (e: Throwable) {
                AppLog.error("RealConnectionMgr", "", e)
            }
        }

        /**
         * 检测网络并启动 WebSocket
         * @param context
         */
        fun startWebSocket(context: Context) {
            try {
                // isWsEnabled is checked first, so when it is false shouldConnect is skipped and
                // the log shows the last cached flags.
                if (WidgetConfigMgr.isWsEnabled() && shouldConnect(context)) {
                    WebSocketMgr.initialize(context)
                    WebSocketMgr.connect()
                } else {
                    AppLog.debug(
                        "RealConnectionMgr",
                        "condition not meet screen:$screenOn, net:$networkConnected" +
                                " enableRealCon:${WidgetConfigMgr.isWsEnabled()}"
                    )
                }
            } catch (e: Exception) {
                AppLog.error("RealConnectionMgr", "", e)
            }
        }

        fun unregisterListener(context: Context, receiver: ScreenStateReceiver?) {
            try {
                receiver?.let {
                    context.unregisterReceiver(receiver)
                }
                networkReceiver?.let {
                    context.unregisterReceiver(networkReceiver)
                    networkReceiver = null
                }
            } catch (e: Throwable) {
                AppLog.error("RealConnectionMgr", "", e)
            }
        }


        fun setNetworkConnected(networkConnected: Boolean) {
            this.networkConnected = networkConnected
        }

        fun setScreenOn(screenOn: Boolean) {
            this.screenOn = screenOn
        }
    }
}
