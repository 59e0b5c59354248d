package com.tencent.estv.livesdk.gameproc;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread after a delay.
 */
public class Delayer {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void doDelay(int delayMs, Runnable runnable) {
        HANDLER.postDelayed(runnable, delayMs);
    }
}
