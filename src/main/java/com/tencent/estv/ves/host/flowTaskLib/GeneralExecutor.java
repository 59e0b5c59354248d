/*
 * Shares one cached thread pool and one main-looper Handler across the library.
 */
package com.tencent.estv.ves.host.flowTaskLib;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GeneralExecutor {

    /**
     * The holder's fields are created on the first call to executor or mainHandler, and class
     * initialization guarantees a single instance even when the first calls are concurrent.
     */
    private static class ExecutorHolder {
        private final static ExecutorService INSTANCE = Executors.newCachedThreadPool();
        private final static Handler HANDLER = new Handler(Looper.getMainLooper());
    }

    public static ExecutorService executor() {
        return ExecutorHolder.INSTANCE;
    }

    public static Handler mainHandler() {
        return ExecutorHolder.HANDLER;
    }
}
