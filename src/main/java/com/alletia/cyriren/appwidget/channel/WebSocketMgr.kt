/*
 * Holds the single OkHttp socket to the widget server and keeps it alive. connect opens it,
 * guarded by the connecting and connected flags. WsEventListener updates those flags, forwards
 * text to WsPushDataProcessor and schedules a reconnect on close or failure. WsHandler runs the
 * delayed work: message 1000 reconnects after 3 s, and message 1001 sends a heartbeat 15 s after
 * the last open or received message. initialize must run before connect so that the context and
 * handler exist; without it, reconnects and heartbeats are silently skipped.
 */
package com.alletia.cyriren.appwidget.channel

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Message
import com.alletia.common.log.AppLog
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.utils.CyrirenUtil
import com.alletia.cyriren.utils.UserManager
import com.alletia.cyriren.utils.report.TDMReportUtil
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import unnamed.HeaderInterceptor

@SuppressLint("StaticFieldLeak")
object WebSocketMgr {
    private var connected: Boolean = false
    private var webSocket: WebSocket? = null
    /**
     * Null until the first connect; it is compared with == true, so null reads as not connecting.
     */
    private var connecting: Boolean? = null
    /**
     * Held weakly so this singleton does not keep the caller's context alive; push handling and
     * reconnect checks read it.
     */
    private var contextRef: WeakReference<Context>? = null
    private var handler: Handler? = null

    private fun getHostPrefix(): String {
        // Environment codes 0, 1 and 3 each pick a one-letter host prefix; any other value gives
        // no prefix.
        val prefix = when (UserManager.getInstance().env) {
            0 -> "t"
            1 -> "p"
            3 -> "s"
            else -> ""
        }
        return prefix
    }

    fun initialize(context: Context) {
        // Runs on every successful check in RealConnectionMgr.startWebSocket, each time with a
        // fresh handler.
        contextRef = WeakReference(context)
        handler = WsHandler()
    }

    fun connect() {
        // Prevents a second socket while one is open or still handshaking; the listener callbacks
        // reset these flags.
        if (connecting == true || connected) {
            AppLog.warn("WebSocketMgr", "ws was connected to server, isConnecting:${connecting} return")

            return
        }
        connecting = true

        // Pings every 15 s let OkHttp detect a dead link, which ends in onFailure and a reconnect.
        val client = OkHttpClient().newBuilder()
            .pingInterval(15, TimeUnit.SECONDS)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        // A backend on this machine (system property "cyriren.backend"), when one is set, stands
        // in for the host, as it does for CoreNet.
        val wssUrl = System.getProperty("cyriren.backend")?.replaceFirst("http", "ws")?.plus("/widget_ws")
            ?: "wss://${getHostPrefix()}api.widget-host.example/widget_ws"
        // A fresh random id is hashed for each attempt, sent as the reqid header and written to
        // the log.
        val reqId = CyrirenUtil.md5(Random.nextBytes(32))

        val request: Request = Request.Builder().url(wssUrl)
            .apply {
                HeaderInterceptor.addCommonHeaders(this, "")
            }
            .addHeader("reqid", reqId)
            .build()

        AppLog.notice("WebSocketMgr", "send with reqId:$reqId wssUrl: $wssUrl")

        TDMReportUtil.reportEvent3(
            "ei",
            mapOf(
                "name" to "ws_req",
                "size" to (UserManager.getInstance().sessionTime - System.currentTimeMillis()).toString()
            )
        )

        // Returns at once; the outcome arrives on OkHttp's threads through WsEventListener.
        webSocket = client.newWebSocket(request, WsEventListener())
    }

    class WsEventListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Handle WebSocket opened
            AppLog.debug("WebSocketMgr", "connected to ws server")
            connected = true
            connecting = false

            resetHeartbeat()


            TDMReportUtil.reportEvent3(
                "ei",
                mapOf(
                    "name" to "ws_open",
                    "size" to (UserManager.getInstance().sessionTime - System.currentTimeMillis()).toString()
                )
            )
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Handle received message
            AppLog.debug("WebSocketMgr", "onMessage: $text")

            connected = true
            connecting = false
            TDMReportUtil.reportEvent3(
                "ei",
                mapOf(
                    "name" to "ws_msg",
                    "size" to (UserManager.getInstance().sessionTime - System.currentTimeMillis()).toString()
                )
            )

            // Any incoming message pushes the next heartbeat 15 s out; sending a heartbeat does
            // not, so heartbeats continue only while the server sends something.
            resetHeartbeat()
            // Unless this config flag yields true, with false as the fallback, messages are only
            // logged and counted.
            if (WidgetConfigMgr.optBool("rcv_ws_data", false)) {
                WsPushDataProcessor.handleWsData(contextRef?.get()!!, text)
            }

        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosing(webSocket, code, reason)
            AppLog.debug("WebSocketMgr", "onClosing")
            // onClosing schedules no reconnect; that waits for onClosed.
            connected = false
            connecting = false

        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosed(webSocket, code, reason)
            AppLog.debug("WebSocketMgr", "onClosed")
            connected = false
            connecting = false
            scheduleReconnect()


            TDMReportUtil.reportEvent3(
                "ei",
                mapOf(
                    "name" to "ws_closed",
                    "size" to (UserManager.getInstance().sessionTime - System.currentTimeMillis()).toString()
                )
            )
        }

        override fun onFailure(
            webSocket: WebSocket,
            t: Throwable,
            response: Response?
        ) {
            super.onFailure(webSocket, t, response)
            t.printStackTrace()
            AppLog.debug("WebSocketMgr", "onFailure \n${t.message}")
            connected = false
            connecting = false
            scheduleReconnect()

            TDMReportUtil.reportEvent3(
                "ei",
                mapOf(
                    "name" to "ws_fail",
                    "desc" to t.message.toString()
                )
            )
        }
    }


    private var manualClosed: Boolean = false


    /**
     * Skipped when manualClosed is set or there is no network; removing any pending 1000 first
     * keeps at most one reconnect queued, so repeated calls collapse into one attempt 3 s after
     * the latest.
     */
    private fun scheduleReconnect() {
        if (manualClosed) {
            AppLog.debug("WebSocketMgr", "manual closed connect , skip reconnect")
            return
        }
        val context = contextRef?.get()
        if (context != null && !AppWidgetHelper.isNetworkUnavailable(context)) {
            handler?.removeMessages(1000)
            handler?.sendEmptyMessageDelayed(1000, 3000)
        } else {
            AppLog.debug("WebSocketMgr", "network disconnected , skip reconnect, context is null:${context == null}")
        }
    }

    private fun resetHeartbeat() {
        handler?.removeMessages(1001)
        handler?.sendEmptyMessageDelayed(1001, 15000)
    }

    fun sendMessage(message: String): Boolean {
        try {
            // A send while disconnected also starts a connect and reports false, so the message
            // itself is dropped, not queued.
            if (!connected || webSocket == null) {
                AppLog.debug("WebSocketMgr", "not connected to server , skip send message")
                connect()
                return false
            }

            webSocket?.let {
                // Returns OkHttp's send result, which is false when the message could not be
                // enqueued.
                return it.send(message)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    @SuppressLint("HandlerLeak")
    class WsHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Only codes 1000 and 1001 are acted on; any other code falls through.
            when (msg.what) {
                1000 -> {
                    connect()
                }
                1001 -> {
                    AppLog.debug("WebSocketMgr", "do send heartbeat")
                    WebSocketMgr.sendMessage("{\"type\":\"heartbeat\"}")
                }
            }
        }
    }
}
