/*
 * Routes static, printf-style log calls to the root logger from LogManager, which gets a logcat
 * appender when the class loads. enableFileAppender only records whether and where a file log is
 * wanted; the next enableDebug call acts on it by rebuilding the appenders and setting the level.
 * unInit drops the logger, so the next line re-runs init. Every write goes through log, which
 * re-inits lazily and formats only when arguments are given.
 */
package com.tencent.tga.tlog;

import com.tencent.tga.tlog.appender.LogCatAppender;
import com.tencent.tga.tlog.appender.RollingFileAppender;
import com.tencent.tga.tlog.layout.LogCatLayout;
import com.tencent.tga.tlog.layout.ReportLayout;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The static logger behind TLog, on LogManager's root logger. Unlike TLogForReport it does not
 * drop lines out of debug mode: the logger's level filters them (VERBOSE in debug mode, INFO
 * otherwise), and logcat then shows only warnings and worse. Logging never throws to the caller.
 */
public class TLogOld {

    public static final String TAG = "TGAPlugin";

    private static String _directory;

    private static boolean _enableFileAppender;

    /**
     * Handed to each new LogCatAppender; only enableDebug and unInit change it.
     */
    private static boolean isDebug;

    private static Logger _logger;

    static {
        // Attaches the logcat appender on class load, so lines are printed before enableDebug is
        // ever called.
        init();
    }

    public static void enableFileAppender(boolean enable, String directory) {
        _enableFileAppender = enable;
        // Read when enableDebug builds the appenders.
        _directory = directory;
    }

    /**
     * Rebuilds the appenders: logcat, and the file "tga_plugin.txt" in the given directory when
     * the file appender is on.
     */
    public static void enableDebug(boolean enable) {
        isDebug = enable;
        // After unInit the logger is null; init fetches it again here.
        if (_logger == null) {
            init();
        }
        if (_logger == null) {
            return;
        }
        _logger.setLevel(enable ? Level.VERBOSE : Level.INFO);
        // Clearing first keeps repeated enableDebug calls from stacking duplicate appenders.
        _logger.removeAllAppenders();
        _logger.addAppender(new LogCatAppender(new LogCatLayout(), isDebug));
        if (_enableFileAppender) {
            try {
                // The path is the directory, a separator and the root logger's name, opened in
                // append mode so earlier lines survive; if the folder cannot be made the
                // IOException leaves only the logcat appender.
                RollingFileAppender fa = new RollingFileAppender(new ReportLayout(), _directory + File.separator + _logger.getName(), true);
                fa.setMaxBackupIndex(1);
                // With backup index 1, once the file passes 50 MiB (52,428,800 bytes) it becomes
                // name.1, replacing the older name.1, so at most two files exist.
                fa.setMaximumFileSize(50 * 1024 * 1024);
                _logger.addAppender(fa);
            } catch (IOException e) {
            }
        }
    }

    public static void init() {
        // Replaces the appenders with one logcat appender using the current isDebug, but leaves
        // the level as it was.
        _logger = LogManager.getRootLogger();
        if (_logger != null) {
            _logger.removeAllAppenders();
            _logger.addAppender(new LogCatAppender(new LogCatLayout(), isDebug));
        }
    }

    public static void unInit() {
        // The next line re-inits with isDebug false, so logcat then shows only warnings and worse.
        isDebug = false;
        _logger = null;
    }

    private static void log(Level level, String tag, String format, Object... args) {
        try {
            if (_logger == null) {
                init();
            }
            // With no arguments the text is passed as is, so "100%" is safe; with arguments a bad
            // format throws, and the catch drops the line.
            _logger.println(level, tag, args.length == 0 ? format : String.format(format, args));
        } catch (Exception exception) {
        }
    }

    /**
     * Two plain strings resolve to v(tag, msg) instead, so this form formats only when other
     * arguments follow: v("n=%d", 5) logs "n=5" under TAG.
     */
    public static void v(String format, Object... args) {
        log(Level.VERBOSE, TAG, format, args);
    }

    public static void v(String tag, String msg) {
        log(Level.VERBOSE, tag, msg);
    }

    public static void v(String msg) {
        log(Level.VERBOSE, TAG, msg);
    }

    public static void v(String tag, String format, Object... args) {
        log(Level.VERBOSE, tag, format, args);
    }

    public static void d(String format, Object... args) {
        log(Level.DEBUG, TAG, format, args);
    }

    public static void d(String tag, String msg) {
        log(Level.DEBUG, tag, msg);
    }

    public static void d(String msg) {
        log(Level.DEBUG, TAG, msg);
    }

    public static void d(String tag, String format, Object... args) {
        log(Level.DEBUG, tag, format, args);
    }

    public static void i(String format, Object... args) {
        log(Level.INFO, TAG, format, args);
    }

    public static void i(String tag, String msg) {
        log(Level.INFO, tag, msg);
    }

    public static void i(String msg) {
        log(Level.INFO, TAG, msg);
    }

    public static void i(String tag, String format, Object... args) {
        log(Level.INFO, tag, format, args);
    }

    public static void w(String format, Object... args) {
        log(Level.WARN, TAG, format, args);
    }

    public static void w(String tag, String msg) {
        log(Level.WARN, tag, msg);
    }

    public static void w(String msg) {
        log(Level.WARN, TAG, msg);
    }

    public static void w(String tag, String format, Object... args) {
        log(Level.WARN, tag, format, args);
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String msg) {
        e(TAG, msg, null);
    }

    public static void e(String msg, Throwable throwable) {
        e(TAG, msg, throwable);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        // The message and the stack trace text are joined by a newline and logged at ERROR.
        log(Level.ERROR, tag, msg + "\n" + getStackTraceString(throwable));
    }

    public static void f(String tag, String msg) {
        f(tag, msg, null);
    }

    public static void f(String msg) {
        f(TAG, msg, null);
    }

    public static void f(String msg, Throwable throwable) {
        f(TAG, msg, throwable);
    }

    public static void f(String tag, String msg, Throwable throwable) {
        // FATAL reaches logcat at Log.ASSERT priority.
        log(Level.FATAL, tag, msg + "\n" + getStackTraceString(throwable));
    }

    public static String getStackTraceString(Throwable tr) {
        return TLogForReport.getStackTraceString(tr);
    }

    /**
     * The appenders write each line as it comes, so there is nothing left to flush.
     */
    public static void flush() {
    }

    public static void printStackTrace(Throwable throwable) {
        log(Level.ERROR, "exception", getStackTraceString(throwable));
    }

    public static void println(Level level, String tag, byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // Each byte becomes a space and two hex digits: {1, -1} logs " 01 ff"; a null or
                // empty array logs an empty line.
                sb.append(String.format(" %02x", b));
            }
        }
        log(level, tag, sb.toString());
    }

    public static void println(Level level, String tag, String msg) {
        log(level, tag, msg);
    }

    public static void setLevel(Level level) {
        // Ignored while the logger is null, and the next enableDebug overrides it.
        if (_logger != null) {
            _logger.setLevel(level);
        }
    }

    public static void list(String tag, String title, List list) {
        StringBuilder sb = new StringBuilder(title).append(" : [");
        // Elements are joined by commas through their toString: title "ids" with [1, 2] logs "ids
        // : [1,2 ]" at VERBOSE.
        for (int i = 0; i < list.size(); i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append(list.get(i));
        }
        v(tag, sb.append(" ]").toString());
    }
}
