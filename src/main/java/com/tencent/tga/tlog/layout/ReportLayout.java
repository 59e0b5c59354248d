package com.tencent.tga.tlog.layout;

import com.tencent.tga.tlog.Level;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One file line: time, level, tag and message, e.g. "2024-05-01 10:00:00.000 I/tag: msg".
 */
public class ReportLayout implements Layout {

    @Override
    public String format(Level level, String tag, String msg) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        return time + " " + level.name().charAt(0) + "/" + tag + ": " + msg;
    }
}
