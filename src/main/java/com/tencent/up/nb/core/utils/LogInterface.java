package com.tencent.up.nb.core.utils;

/**
 * Receives the NB core's log lines (TLog) in place of logcat.
 */
public interface LogInterface {
    void log(int priority, String tag, String msg);
}
