package com.tencent.estv.livesdk.utils;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Drops a repeated call: the game's calls that open a screen, named by their method, go through
 * once a second.
 */
public class CallFilter {
    private static final long INTERVAL_MS = 1000;
    private static final Map<String, Long> LAST_CALLS = new HashMap<>();

    /**
     * True when the same call went through less than a second ago; otherwise it goes through now.
     */
    public static synchronized boolean isFilter(String call) {
        long now = SystemClock.elapsedRealtime();
        Long last = LAST_CALLS.get(call);
        if (last != null && now - last < INTERVAL_MS) {
            return true;
        }
        LAST_CALLS.put(call, now);
        return false;
    }
}
