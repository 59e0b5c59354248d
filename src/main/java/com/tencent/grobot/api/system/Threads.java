/*
 * Gives out a Handler on the main looper and a Handler on one background HandlerThread that is
 * started lazily and shared by all callers.
 */
package com.tencent.grobot.api.system;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The SDK's two threads: the main thread and one background thread.
 */
public class Threads {
    private static Handler bgHandler;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Threads() {
        throw new UnsupportedOperationException("Can not create an object.");
    }

    /**
     * Synchronized, so concurrent first calls start only one HandlerThread; that thread is never
     * quit.
     */
    public static synchronized Handler bgThread() {
        if (bgHandler == null) {
            HandlerThread thread = new HandlerThread("grobot-bg");
            thread.start();
            bgHandler = new Handler(thread.getLooper());
        }
        return bgHandler;
    }

    public static Handler mainThread() {
        return mainHandler;
    }
}
