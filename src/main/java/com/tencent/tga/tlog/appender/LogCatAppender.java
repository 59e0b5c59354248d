package com.tencent.tga.tlog.appender;

import android.util.Log;

import com.tencent.tga.tlog.Level;
import com.tencent.tga.tlog.layout.Layout;

/**
 * Prints to logcat. Out of debug mode only warnings and worse are printed.
 */
public class LogCatAppender implements Appender {

    private final Layout layout;
    private final boolean debug;

    public LogCatAppender(Layout layout, boolean debug) {
        this.layout = layout;
        this.debug = debug;
    }

    @Override
    public void append(Level level, String tag, String msg) {
        if (!debug && level.compareTo(Level.WARN) < 0) {
            return;
        }
        Log.println(level.priority, tag, layout.format(level, tag, msg));
    }
}
