package com.tencent.tga.tlog.appender;

import com.tencent.tga.tlog.Level;

/**
 * Where a logger's lines go.
 */
public interface Appender {

    void append(Level level, String tag, String msg);
}
