// Stand-in for the MNA network SDK's network helpers: the active network's type
// (ConnectivityManager.TYPE_*, -1 for none) and the address of a VPN interface (tun or ppp).
package com.tencent.mna.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtils {

    public static class NetInfo {
        public String vpnIp = "";
    }

    public static NetInfo getNetInfo(Context context) {
        NetInfo info = new NetInfo();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && (nif.getName().startsWith("tun") || nif.getName().startsWith("ppp"))) {
                    for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                        info.vpnIp = address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // no interfaces to read
        }
        return info;
    }

    public static int getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null || !info.isConnected() ? -1 : info.getType();
    }
}
