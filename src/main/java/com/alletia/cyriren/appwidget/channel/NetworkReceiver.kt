/*
 * Reacts to connectivity broadcasts registered by RealConnectionMgr.registerListener: it records
 * whether a network is up in RealConnectionMgr, then asks it to start the socket, which rechecks
 * its own conditions.
 */
package com.alletia.cyriren.appwidget.channel

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.annotation.RequiresPermission
import com.alletia.common.log.AppLog

class NetworkReceiver : BroadcastReceiver() {
    private val TAG = "NetworkReceiver"

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
            // No active network counts as disconnected, and a network that is still connecting
            // counts as connected.
            val isConnected: Boolean = activeNetwork?.isConnectedOrConnecting == true

            // Update the network status in RealConnectionMgr
            RealConnectionMgr.setNetworkConnected(isConnected)
            if (isConnected) {
                AppLog.debug(TAG,"Network is connected")
            } else {
                AppLog.debug(TAG,"Network is disconnected")
            }
            // Runs on both outcomes; on a disconnect startWebSocket only logs, so an open socket
            // is left alone here.
            RealConnectionMgr.startWebSocket(context!!)
        } catch (e: Throwable) {
            e.printStackTrace()
            AppLog.error(TAG, "", e)
        }
    }
}
