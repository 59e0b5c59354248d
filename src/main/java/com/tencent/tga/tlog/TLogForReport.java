/*
 * Routes report-data logging to the shared report Logger from LogManager, sets its level and
 * appenders, and offers TLogger, a per-instance wrapper that adds class, prefix and thread id.
 * enableFileAppender only stores a flag and directory, which take effect at the next enableDebug,
 * which clears and rebuilds the appenders. Each log call that gets past its debug check re-runs
 * init when unInit has cleared _logger, so logging resumes on the same shared Logger. TLogger.f
 * skips the Logger and appends timestamped lines to a per-day file on external storage.
 */
package com.tencent.tga.tlog;

import android.os.Environment;
import android.text.format.DateFormat;

import com.tencent.tga.tlog.appender.LogCatAppender;
import com.tencent.tga.tlog.appender.RollingFileAppender;
import com.tencent.tga.tlog.layout.LogCatLayout;
import com.tencent.tga.tlog.layout.ReportLayout;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Static logger for report data. v and d calls are dropped unless debug is enabled; the others
 * reach the logger, whose level filters them (VERBOSE in debug mode, INFO otherwise). Exceptions
 * are swallowed so logging never throws to the caller.
 */
public class TLogForReport {

    private static String _directory;

    private static boolean _enableFileAppender;

    public static final String TAG = "TGAPlugin";

    /**
     * Starts false, so v, d and list output nothing until enableDebug(true); unInit resets it.
     */
    private static boolean isDebug;

    /**
     * unInit nulls this, and the next log call or setLevel re-fetches the same shared Logger
     * through init.
     */
    private static Logger _logger = LogManager.getReportLogger();

    /**
     * Both values are read only by enableDebug, so call this first and then enableDebug for file
     * output to start.
     */
    public static void enableFileAppender(boolean enable, String directory) {
        _enableFileAppender = enable;
        _directory = directory;
    }

    /**
     * Rebuilds the appender set from scratch each time, so repeated calls do not stack duplicates.
     * Debug mode gets logcat plus file; otherwise file only. After unInit, setLevel re-inits the
     * logger first.
     */
    public static void enableDebug(boolean enable) {
        isDebug = enable;
        if (isDebug) {
            // setLevel comes first because it re-inits a null _logger, which removeAllAppenders
            // needs; a LogCatAppender added by that init is discarded by the clear.
            setLevel(Level.VERBOSE);

            _logger.removeAllAppenders();
            _logger.addAppender(new LogCatAppender(new LogCatLayout(), isDebug));

            if (_enableFileAppender) {

                try {
                    // The file sits in _directory under the logger's name, with one backup and a
                    // cap of 50 * 1024 * 1024 = 52,428,800 bytes; if creation throws IOException
                    // the appender is skipped and only logcat remains.
                    RollingFileAppender fa = new RollingFileAppender(new ReportLayout(), _directory + File.separator + _logger.getName(), true);
                    fa.setMaxBackupIndex(1);
                    fa.setMaximumFileSize(50 * 1024 * 1024);
                    _logger.addAppender(fa);
                } catch (IOException e) {
                }
            }

        } else {
            setLevel(Level.INFO);

            // Logcat is not re-attached here; when file output is off or its appender fails, the
            // logger is left with no appenders.
            _logger.removeAllAppenders();

            if (_enableFileAppender) {

                try {
                    RollingFileAppender fa = new RollingFileAppender(new ReportLayout(), _directory + File.separator + _logger.getName(), true);
                    fa.setMaxBackupIndex(1);
                    fa.setMaximumFileSize(50 * 1024 * 1024);
                    _logger.addAppender(fa);
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Adds a LogCatAppender built with the current isDebug to whatever appenders the shared logger
     * already holds, without clearing them; after LogManager.releaseLeak, _logger stays null and
     * nothing is added.
     */
    public static void init() {
        _logger = LogManager.getReportLogger();
        if (_logger != null) {
            LogCatAppender lca = new LogCatAppender(new LogCatLayout(), isDebug);
            _logger.addAppender(lca);
        }
    }

    /**
     * Only the local reference and the debug flag are reset; the shared Logger keeps its level and
     * appenders for the next init to reuse.
     */
    public static void unInit() {
        isDebug = false;
        _logger = null;
    }

    public static void v(String msg) {

        // Shared by v and d: return unless debug is on, re-init if unInit cleared the logger, and
        // swallow any failure. If LogManager was released, init leaves the logger null and the
        // resulting exception is swallowed.
        try {
            if (!isDebug) {
                return;
            }
            if (_logger == null) {
                init();
            }
            _logger.verbose(TAG, msg);
        } catch (Exception exception) {
        }
    }

    /**
     * String.format runs here, before v checks isDebug, so the text is built even when dropped,
     * and a bad format throws from here rather than inside v's try.
     */
    public static void v(String format, Object... args) {
        v(String.format(format, args));
    }


    /**
     * 打印 verbose 日志信息
     *
     * @param tag 为了方便对输出的日志进行过滤
     * @param msg 需要记录的日志信息
     */
    public static void v(String tag, String msg) {
        // Same guard as v(msg) but with the caller's tag; two String arguments resolve to this
        // overload, not v(format, args).
        try {
            if (!isDebug) {
                return;
            }
            if (_logger == null) {
                init();
            }
            _logger.verbose(tag, msg);
        } catch (Exception exception) {
        }
    }

    public static void v(String tag, String format, Object... args) {
        v(tag, String.format(format, args));
    }

    /**
     * Null yields an empty string, which the e and f variants rely on when no throwable is given;
     * otherwise the full printed trace with its causes, e.g. a RuntimeException wrapping an
     * UnknownHostException also yields an empty string.
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }

        // No stack trace when any cause is an UnknownHostException
        Throwable t = tr;
        // Checks tr itself first, then each getCause link until it returns null.
        while (t != null) {
            if (t instanceof UnknownHostException) {
                return "";
            }
            t = t.getCause();
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        return sw.toString();
    }

    public static void d(String msg) {
        try {
            if (!isDebug) {
                return;
            }
            if (_logger == null) {
                init();
            }
            _logger.debug(TAG, msg);
        } catch (Exception exception) {
        }
    }

    public static void d(String format, Object... args) {
        d(String.format(format, args));
    }

    /**
     * 打印 debug 日志信息
     *
     * @param tag 为了方便对输出的日志进行过滤
     * @param msg 需要记录的日志信息
     */
    public static void d(String tag, String msg) {
        try {
            if (!isDebug) {
                return;
            }
            if (_logger == null) {
                init();
            }
            _logger.debug(tag, msg);
        } catch (Exception exception) {
        }
    }

    public static void d(String tag, String format, Object... args) {
        d(tag, String.format(format, args));
    }

    /**
     * No isDebug check here or in w, e, f, println and printStackTrace, so these run after unInit
     * too and re-initialise the logger on first use.
     */
    public static void i(String msg) {
        try {
            if (_logger == null) {
                init();
            }
            _logger.info(TAG, msg);
        } catch (Exception exception) {
        }
    }

    public static void i(String format, Object... args) {
        i(String.format(format, args));
    }

    /**
     * 打印 info 日志信息
     *
     * @param tag 为了方便对输出的日志进行过滤
     * @param msg 需要记录的日志信息
     */
    public static void i(String tag, String msg) {
        try {
            if (_logger == null) {
                init();
            }
            _logger.info(tag, msg);
        } catch (Exception exception) {
        }
    }

    public static void i(String tag, String format, Object... args) {
        i(tag, String.format(format, args));
    }

    public static void w(String msg) {
        try {
            if (_logger == null) {
                init();
            }
            _logger.warn(TAG, msg);
        } catch (Exception exception) {
        }
    }

    public static void w(String format, Object... args) {
        w(String.format(format, args));
    }

    /**
     * 打印 warn 日志信息
     *
     * @param tag 为了方便对输出的日志进行过滤
     * @param msg 需要记录的日志信息
     */
    public static void w(String tag, String msg) {
        try {
            if (_logger == null) {
                init();
            }
            _logger.warn(tag, msg);
        } catch (Exception exception) {
        }
    }

    public static void w(String tag, String format, Object... args) {
        w(tag, String.format(format, args));
    }

    /**
     * Delegates with a null throwable, so the text is msg plus a newline: e("boom") logs "boom\n"
     * under TAG at error level.
     */
    public static void e(String msg) {
        e(TAG, msg, null);
    }

    /**
     * 打印 error 日志信息
     *
     * @param tag 为了方便对输出的日志进行过滤
     * @param msg 需要记录的日志信息
     */
    public static void e(String tag, String msg) {
        // Because of the two-argument e(msg, throwable), a literal null second argument here does
        // not compile as ambiguous; f has the same pair.
        e(tag, msg, null);
    }

    public static void e(String msg, Throwable throwable) {
        try {
            if (_logger == null) {
                init();
            }
            // Message and trace are joined by a newline, so with no usable trace the message keeps
            // a trailing newline.
            _logger.error(TAG, msg + "\n" + getStackTraceString(throwable));
        } catch (Exception exception) {
        }
    }

    /**
     * 打印 error 日志信息
     *
     * @param tag 为了方便对输出的日志进行过滤
     */
    public static void e(String tag, String msg, Throwable throwable) {
        try {
            if (_logger == null) {
                init();
            }
            _logger.error(tag, msg + "\n" + getStackTraceString(throwable));
        } catch (Exception exception) {
        }
    }

    public static void f(String msg) {
        f(TAG, msg, null);
    }

    /**
     * 打印 fatal 日志信息
     *
     * @param tag 为了方便对输出的日志进行过滤
     * @param msg 需要记录的日志信息
     */
    public static void f(String tag, String msg) {
        f(tag, msg, null);
    }

    public static void f(String msg, Throwable throwable) {
        try {
            if (_logger == null) {
                init();
            }
            _logger.fatal(TAG, msg + "\n" + getStackTraceString(throwable));
        } catch (Exception exception) {

        }
    }

    public static void f(String tag, String msg, Throwable throwable) {
        try {
            if (_logger == null) {
                init();
            }
            _logger.fatal(tag, msg + "\n" + getStackTraceString(throwable));
        } catch (Exception exception) {
        }
    }

    public static void printStackTrace(Throwable throwable) {
        try {
            if (_logger == null) {
                init();
            }
            // Logs at ERROR under the fixed tag "exception" rather than TAG; a null throwable logs
            // an empty message.
            _logger.println(Level.ERROR, "exception", getStackTraceString(throwable));

        } catch (Exception exception) {

        }
    }

    /**
     * @param tag 为了方便对输出的日志进行过滤
     */
    public static void println(Level level, String tag, byte[] bytes) {
        try {
            if (_logger == null) {
                init();
            }

            StringBuilder sb = new StringBuilder();
            // Each byte becomes a space and two lowercase hex digits, negative bytes as their
            // unsigned value: {0x0A, (byte) 0xFF} gives " 0a ff". Null or empty input logs an
            // empty string.
            if (bytes != null && bytes.length > 0) {
                for (int i = 0; i < bytes.length; i++) {
                    sb.append(String.format(" %02x", bytes[i]));
                }
            }

            _logger.println(level, tag, sb.toString());

        } catch (Exception exception) {
        }
    }

    public static void println(Level level, String tag, String msg) {
        try {
            if (_logger == null) {
                init();
            }
            _logger.println(level, tag, msg);

        } catch (Exception exception) {
        }
    }

    public static void setLevel(Level level) {
        // Re-init if unInit cleared the logger.
        if (_logger == null) {
            init();
        }
        // Not wrapped in try, so when init leaves _logger null after LogManager.releaseLeak, the
        // NullPointerException reaches the caller, enableDebug included.
        _logger.setLevel(level);
    }

    /**
     * Builds title, " : [", the elements' toString joined by commas, then " ]": title "ids" with
     * [1, 2] gives "ids : [1,2 ]". It goes through v, so it shows only in debug mode yet is built
     * every time, and a null list or element throws here, outside v's try.
     */
    public static void list(String tag, String title, List list) {
        StringBuffer sb = new StringBuffer(title);

        sb.append(" : [");

        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append(list.get(i).toString());
        }

        sb.append(" ]");
        v(tag, sb.toString());
    }


    /**
     * Per-instance wrapper: d, e, i, v and w decorate the text and forward to the static methods
     * above, so they share the debug gate and level, while f appends straight to a per-day file.
     */
    public static class TLogger {
        /**
         * These statics are shared by every TLogger: file-name suffix, timestamp pattern, lazily
         * resolved directory, retention days and the date pattern naming each file.
         */
        private static String MYLOGFILEName = "_im_log.txt";
        private static String myLogSdf = new String("yyyy-MM-dd HH:mm:ss");
        private static String MYLOG_PATH_SDCARD_DIR = null;
        private static int SDCARD_LOG_FILE_SAVE_DAYS = 5;
        private static String logfile = "yyyy-MM-dd";
        private String mTag;
        private String mPrefix;
        private Class<?> mClasz;
        /**
         * Set by setEnabeState(false), which returns this for chaining; checked by d, e, i, v and
         * w but not by f.
         */
        private boolean mIsDisabled = false;

        public TLogger(String tag, Class<?> clasz, String prefix) {
            mTag = tag;
            mPrefix = prefix;
            mClasz = clasz;

            // With no tag, the class's simple name becomes the tag and the class is dropped so
            // formatText does not repeat it: (null, Foo.class, "net") gives tag "Foo" and text
            // "<net>(id) msg".
            if (mTag == null && mClasz != null) {
                mTag = mClasz.getSimpleName();
                mClasz = null;
            }
        }

        public TLogger(String tag) {
            this(tag, null, null);
        }

        public TLogger(String tag, String prefix) {
            this(tag, null, prefix);
        }

        /**
         * Builds [Class]<prefix>(threadId) text, omitting null parts: Foo.class and prefix "net"
         * on thread 12 with "hello" give "[Foo]<net>(12) hello".
         */
        private String formatText(String string) {
            StringBuilder ret = new StringBuilder();

            if (mClasz != null) {
                ret.append("[").append(mClasz.getSimpleName()).append("]");
            }
            if (mPrefix != null) {
                ret.append("<").append(mPrefix).append(">");
            }

            ret.append("(").append(Thread.currentThread().getId()).append(") ").append(string);

            return ret.toString();
        }

        public TLogger setEnabeState(boolean enabled) {
            mIsDisabled = !enabled;
            return this;
        }

        public void d(String message) {
            if (mIsDisabled) {
                return;
            }
            // The tag is tag:prefix, and a null prefix yields e.g. "T:null" by string
            // concatenation; e, i and w build it the same way, while v passes the bare tag.
            TLogForReport.d(mTag + ":" + mPrefix, formatText(message));
        }

        public void e(String message) {
            if (mIsDisabled) {
                return;
            }
            TLogForReport.e(mTag + ":" + mPrefix, formatText(message));
        }

        public void i(String message) {
            if (mIsDisabled) {
                return;
            }
            TLogForReport.i(mTag + ":" + mPrefix, formatText(message));
        }

        public void v(String message) {
            if (mIsDisabled) {
                return;
            }
            TLogForReport.v(mTag, formatText(message));
        }

        public void w(String message) {
            if (mIsDisabled) {
                return;
            }
            TLogForReport.w(mTag + ":" + mPrefix, formatText(message));
        }

        /**
         * Moves the calendar back SDCARD_LOG_FILE_SAVE_DAYS (5) days via Calendar.set; the lenient
         * default calendar carries a day below 1 into the previous month.
         */
        private static Date getDateBefore() {

            Date d = new Date();

            Calendar now = Calendar.getInstance();

            now.setTime(d);

            now.set(Calendar.DATE, now.get(Calendar.DATE) - SDCARD_LOG_FILE_SAVE_DAYS);

            return now.getTime();

        }


        private void writeLogtoFile(String msg) {
            try {
                // The file name is the current date in the logfile pattern plus "_im_log.txt", so
                // each day's lines go to a new file; the directory, getSDPath() plus "/tgp", is
                // resolved once into the shared static field.
                String needWriteFiel = DateFormat.format(logfile, System.currentTimeMillis()).toString();
                if (MYLOG_PATH_SDCARD_DIR == null || "".equals(MYLOG_PATH_SDCARD_DIR)) {
                    MYLOG_PATH_SDCARD_DIR = getSDPath() + "/tgp";
                }
                File file = new File(MYLOG_PATH_SDCARD_DIR);

                // When the directory is missing and cannot be created, the message is dropped
                // without notice.
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        return;
                    }
                }

                File file2 = new File(MYLOG_PATH_SDCARD_DIR
                        , needWriteFiel + MYLOGFILEName);

                if (!file2.exists()) {
                    try {
                        file2.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                FileWriter filerWriter = new FileWriter(file2, true);//后面这个参数代表是不是要接上文件中原来的数据，不进行覆盖
                BufferedWriter bufWriter = new BufferedWriter(filerWriter);

                // Both writers are closed on success and on a write failure; failures are printed
                // to stderr, never rethrown.
                try {
                    bufWriter.write(msg);
                    bufWriter.newLine();
                    bufWriter.close();
                    filerWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    bufWriter.close();
                    filerWriter.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 强制保存日志信息到本地日志文件中
        public void f(String message) {
            // Ignores mIsDisabled, isDebug and the report logger: the line "<yyyy-MM-dd
            // HH:mm:ss>:message" goes straight to writeLogtoFile.
            try {
                String data = DateFormat.format(myLogSdf, System.currentTimeMillis()).toString();
                this.writeLogtoFile(data + ":" + message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 获取SD卡路径
         **/
        public String getSDPath() {

            File sdDir = null;

            // External storage is used only when its state is MEDIA_MOUNTED; otherwise the
            // relative "./sdcard" resolves against the process working directory.
            boolean sdCardExist = Environment.getExternalStorageState()

                    .equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在

            if (sdCardExist) {

                sdDir = Environment.getExternalStorageDirectory();//获取根目录

            }

            if (sdDir != null) {

                return sdDir.getPath();

            } else {

                return "./sdcard";

            }

        }

    }
}
