package com.melvatia.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's threads: a pool for probes, one thread for TCP probes, and one notify thread on which
 * results reach the observers in order.
 */
public class TaskExecutor {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final ExecutorService TCP = Executors.newSingleThreadExecutor();
    private static final ExecutorService NOTIFY = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        POOL.execute(task);
    }

    public static void executeTcp(Runnable task) {
        TCP.execute(task);
    }

    public static void runOnNotifyThread(Runnable task) {
        NOTIFY.execute(task);
    }
}
