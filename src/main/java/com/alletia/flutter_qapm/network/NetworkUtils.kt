/*
 * Reports whether a VPN-like interface is active by scanning every network interface for one that
 * is up and whose name starts with a tunnel prefix. Any exception during the scan yields false.
 */
package com.alletia.flutter_qapm.network

import java.net.NetworkInterface
import java.util.Collections

class NetworkUtils {
    companion object VpnDetector {
        fun isVpnActive(): Boolean {
            // Matching is by prefix, so names such as "tun0" or "ppp1" match.
            val prefixes = arrayOf("tap", "tun", "ppp", "ipsec", "utun")
            try {
                for (networkInterface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (prefix in prefixes) {
                        if (networkInterface.isUp && networkInterface.name.startsWith(prefix)) {
                            return true
                        }
                    }
                }
            } catch (e: Exception) {
                // Ignore
            }
            return false
        }
    }
}
