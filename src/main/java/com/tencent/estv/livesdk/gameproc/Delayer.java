package com.tencent.estv.livesdk.gameproc;

import com.tencent.estv.ves.host.flowTaskLib.GeneralExecutor;

/**
 * Runs work on the main thread after a delay.
 */
public class Delayer {

    public static void doDelay(int delayMs, Runnable runnable) {
        GeneralExecutor.mainHandler().postDelayed(runnable, delayMs);
    }
}
