/*
 * Holds the SDK's process-wide state in static volatile fields, so a value written on one thread
 * is visible to others. getContext and getInitTime return values only after start. stop clears
 * running alone and keeps the context, time and observers. The three observers are set and read
 * independently and stay null until set.
 */
package com.melvatia.sdk;

import android.content.Context;

import com.tencent.mna.IpGroupDelaysObserver;

/**
 * Whether the SDK runs, since when, on which context, and the game's observers of probe results:
 * plain probes, TCP probes (callFrom 3 and 4) and probes bound to a network (callFrom 5).
 */
public class SdkState {

    private static volatile Context context;
    private static volatile boolean running;
    private static volatile long initTime;
    private static volatile IpGroupDelaysObserver delaysObserver;
    private static volatile IpGroupDelaysObserver tcpDelaysObserver;
    private static volatile IpGroupDelaysObserver bindingDelaysObserver;

    public static void start(Context ctx) {
        // The application context is kept, so an Activity passed as ctx is not retained. A null
        // ctx throws.
        context = ctx.getApplicationContext();
        initTime = System.currentTimeMillis();
        // running is written last. A thread that reads running as true therefore also sees this
        // context and initTime.
        running = true;
    }

    public static void stop() {
        running = false;
    }

    public static boolean isRunning() {
        return running;
    }

    public static Context getContext() {
        return context;
    }

    public static long getInitTime() {
        return initTime;
    }

    public static IpGroupDelaysObserver getDelaysObserver() {
        return delaysObserver;
    }

    public static void setDelaysObserver(IpGroupDelaysObserver observer) {
        delaysObserver = observer;
    }

    public static IpGroupDelaysObserver getTcpDelaysObserver() {
        return tcpDelaysObserver;
    }

    public static void setTcpDelaysObserver(IpGroupDelaysObserver observer) {
        tcpDelaysObserver = observer;
    }

    public static IpGroupDelaysObserver getBindingDelaysObserver() {
        return bindingDelaysObserver;
    }

    public static void setBindingDelaysObserver(IpGroupDelaysObserver observer) {
        bindingDelaysObserver = observer;
    }
}
