package com.tencent.tga.tlog;

import android.util.Log;

/**
 * Log levels, lowest first; each carries the android.util.Log priority it is printed at.
 */
public enum Level {
    VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR), FATAL(Log.ASSERT);

    public final int priority;

    Level(int priority) {
        this.priority = priority;
    }
}
