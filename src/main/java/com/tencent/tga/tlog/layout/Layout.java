package com.tencent.tga.tlog.layout;

import com.tencent.tga.tlog.Level;

/**
 * Turns a log line into the text an appender writes.
 */
public interface Layout {

    String format(Level level, String tag, String msg);
}
