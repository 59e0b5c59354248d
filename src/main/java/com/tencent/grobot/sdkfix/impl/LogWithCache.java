/*
 * Logs through a pluggable delegator and buffers messages until one is attached. With no
 * delegator, each message goes to Android's Log and into a capped list. setLogDelegator replays
 * that list to the new delegator with timestamps and then clears it. Once a delegator is set,
 * messages go only to it and are neither printed nor buffered.
 */
package com.tencent.grobot.sdkfix.impl;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class LogWithCache {
    private final static int MAX_LOG_COUNT = 1000;

    /**
     * Guarded by its own monitor; both the replay and the buffering path lock it.
     */
    private final ArrayList<LogItem> logList = new ArrayList<>();

    /**
     * Volatile so printLog can check it without locking; the locked re-check in printLog closes
     * the race with setLogDelegator.
     */
    private volatile LogDelegator logDelegator;

    private String tag = "";

    public LogWithCache(String tag) {
        this.tag = tag;
    }

    /**
     * Stores the delegator before taking the lock, so a printLog blocked on the lock sends its
     * message to it after the replay instead of buffering it. Setting null stops forwarding but
     * leaves the buffer as is.
     */
    public void setLogDelegator(LogDelegator logDelegator) {
        this.logDelegator = logDelegator;
        if (logDelegator == null) {
            return;
        }
        synchronized (logList) {
            if (logList.isEmpty()) {
                return;
            }
            logDelegator.onLog(Log.INFO, tag, "---Start dump log history", null);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
            for (LogItem logItem : logList) {
                logDelegator.onLog(logItem.priority, logItem.tag, "---" + sdf.format(new Date(logItem.timestamp)) + " " + logItem.msg, logItem.throwable);
            }
            logDelegator.onLog(Log.INFO, tag, "---End dump log history", null);
            logList.clear();
        }
    }

    public void i(String tag, String msg, Object... params) {
        printLog(Log.INFO, true, null, tag, msg, params);
    }

    public void e(String tag, String msg, Object... params) {
        printLog(Log.ERROR, true, null, tag, msg, params);
    }

    public void e(String tag, String msg, Throwable e) {
        // msg becomes the single argument of "%s", so a "%" inside it is printed literally and not
        // parsed as a format.
        printLog(Log.ERROR, true, e, tag, "%s", msg);
    }

    public void d(String tag, String msg, Object... params) {
        printLog(Log.DEBUG, true, null, tag, msg, params);
    }

    public void v(String tag, String msg, Object... params) {
        printLog(Log.VERBOSE, true, null, tag, msg, params);
    }

    public void w(String tag, String msg, Object... params) {
        printLog(Log.WARN, true, null, tag, msg, params);
    }

    public void printLog(int priority, boolean addToConsole, Throwable e, String tag, String msg, Object... params) {
        String rMsg = msg;
        // Formatting runs only when there are arguments, so a message with no params is used
        // verbatim even if it contains "%".
        if (params.length > 0) {
            try {
                rMsg = String.format(rMsg, params);
            } catch (Throwable throwable) {
                // A bad pattern, such as "%d" with "x", yields "format error: %d [x]" instead of
                // throwing.
                rMsg = "format error: " + rMsg + " " + Arrays.toString(params);
            }
        }

        LogDelegator delegator = logDelegator;
        if (delegator != null) {
            delegator.onLog(priority, tag, rMsg, e);
            return;
        }

        // delegator is invalid, print log now
        if (e != null) {
            // A throwable is printed at WARN, or else at ERROR, whatever the requested priority;
            // the plain message is printed again below if addToConsole is set.
            if (priority == Log.WARN) {
                Log.w(tag, rMsg, e);
            } else {
                Log.e(tag, rMsg, e);
            }
        }
        if (addToConsole) {
            Log.println(priority, tag, rMsg);
        }
        LogItem logItem = new LogItem(priority, addToConsole, tag, rMsg, e);
        synchronized (logList) {
            // Re-check under the lock: a delegator set while this thread waited gets the message
            // directly, because the replay has already cleared the list and would never see it.
            delegator = logDelegator;
            if (delegator != null) {
                delegator.onLog(priority, tag, rMsg, e);
                return;
            }
            logList.add(logItem);
            // Once a 1001st item arrives the oldest is removed, so at most 1000 are kept, newest
            // last.
            if (logList.size() > MAX_LOG_COUNT) {
                logList.remove(0);
            }
        }
    }

    private static class LogItem {
        int priority;
        String tag;
        String msg;
        long timestamp;
        Throwable throwable;
        boolean showToConsole;

        LogItem(int priority, boolean showToConsole, String tag, String msg, Throwable throwable) {
            this.showToConsole = showToConsole;
            timestamp = System.currentTimeMillis();
            this.priority = priority;
            this.tag = tag;
            this.msg = msg;
            this.throwable = throwable;
        }
    }

    public interface LogDelegator {
        void onLog(int priority, String tag, String msg, Throwable e);

    }
}
