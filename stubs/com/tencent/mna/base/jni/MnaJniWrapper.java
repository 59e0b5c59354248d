// Stand-in for the MNA network SDK's native probe and its line to the game engine. The probe
// measures a real TCP connect time to each "ip:port" of the group (nPkgNum tries, interval ms
// apart, each given nPkgTimeoutMs) and answers "ip:ms,ip:ms", the mean of the tries that connected,
// or -1 where none did. Messages to the engine (Unity) go to logcat under the tag "MnaJniWrapper".
package com.tencent.mna.base.jni;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class MnaJniWrapper {

    public static String getIpGroupDelaysWithBinding(String ipPortGroup, int interval, int nPkgNum, int nPkgTimeoutMs, int proto, int bindNetType) {
        StringBuilder detail = new StringBuilder();
        for (String ipPort : ipPortGroup.split(",")) {
            int colon = ipPort.lastIndexOf(':');
            String ip = ipPort.substring(0, colon);
            int port = Integer.parseInt(ipPort.substring(colon + 1));
            long totalMs = 0;
            int connected = 0;
            for (int i = 0; i < Math.max(1, nPkgNum); i++) {
                if (i > 0) {
                    sleep(interval);
                }
                long start = System.nanoTime();
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(ip, port), nPkgTimeoutMs);
                    totalMs += (System.nanoTime() - start) / 1_000_000;
                    connected++;
                } catch (IOException e) {
                    // counted as lost
                }
            }
            if (detail.length() > 0) {
                detail.append(',');
            }
            detail.append(ip).append(':').append(connected == 0 ? -1 : totalMs / connected);
        }
        return detail.toString();
    }

    public static void sendToUnity(String message) {
        Log.i("MnaJniWrapper", message);
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
