/*
 * Scans the device's network interfaces for one that is up and whose name starts with a
 * tunnel-style prefix, and returns true on the first such match.
 */
package com.alletia.flutter_qapm.network

import java.net.NetworkInterface
import java.util.Collections

class VpnDetector {

    companion object {
        fun hasVpnInterface(): Boolean {
            val vpnPrefixArray = arrayOf("tap", "tun", "ppp", "ipsec", "utun")
            try {
                val networkInterfaces: List<NetworkInterface> =
                    Collections.list(NetworkInterface.getNetworkInterfaces())
                for (networkInterface in networkInterfaces) {
                    vpnPrefixArray.forEach {
                        if (networkInterface.isUp && networkInterface.name.startsWith(it)) {
                            return true
                        }
                    }
                }
            } catch (ignore: Exception) {
            }
            // An exception while listing interfaces lands in the empty catch above, including the
            // one Collections.list throws when getNetworkInterfaces returns null, so every failure
            // ends as false.
            return false
        }
    }
}
