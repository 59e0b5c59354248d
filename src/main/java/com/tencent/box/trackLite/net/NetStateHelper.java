/*
 * Process-wide holder of the network type, which reports read through getNetType without asking
 * the system each time. registerBroadcast reads the state once, then reads it again on each
 * connectivity broadcast. A second call is ignored until unRegisterBroadcast clears the receiver.
 * Both methods are synchronized so they never race on the receiver field.
 */
package com.tencent.box.trackLite.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

/**
 * Follows the connectivity broadcast and keeps the current network type ("wifi", "mobile",
 * another type's name in lower case, or "none") for the reports.
 */
public class NetStateHelper {

    private static final NetStateHelper INSTANCE = new NetStateHelper();

    /**
     * Volatile because the broadcast thread writes it and report threads read it; it stays "none"
     * until the first registration.
     */
    private volatile String netType = "none";
    private BroadcastReceiver receiver;

    public static NetStateHelper getInstance() {
        return INSTANCE;
    }

    public String getNetType() {
        return netType;
    }

    public synchronized void registerBroadcast(Context context) {
        if (context == null || receiver != null) {
            return;
        }
        // Read now so the value is right before the first broadcast arrives.
        update(context);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                update(context);
            }
        };
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public synchronized void unRegisterBroadcast(Context context) {
        if (context == null || receiver == null) {
            return;
        }
        context.unregisterReceiver(receiver);
        receiver = null;
    }

    private void update(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, gives "none"; a connected network named
        // "WIFI" becomes "wifi".
        netType = info == null || !info.isConnected() ? "none" : String.valueOf(info.getTypeName()).toLowerCase(java.util.Locale.US);
    }
}
