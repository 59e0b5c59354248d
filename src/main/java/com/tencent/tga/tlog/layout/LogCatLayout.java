package com.tencent.tga.tlog.layout;

import com.tencent.tga.tlog.Level;

/**
 * Logcat shows the time, level and tag itself, so the text is the message with its thread.
 */
public class LogCatLayout implements Layout {

    @Override
    public String format(Level level, String tag, String msg) {
        return "[" + Thread.currentThread().getName() + "] " + msg;
    }
}
