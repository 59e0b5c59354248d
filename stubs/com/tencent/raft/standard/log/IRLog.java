// Stand-in for the RAFT standard log interface, which the resource-delivery SDK logs through:
// the members that the SDK's LoggerForResHub implements.
package com.tencent.raft.standard.log;

public interface IRLog {
    void d(String tag, String msg, Object... params);

    void e(String tag, String msg, Object... params);

    void i(String tag, String msg, Object... params);

    void log(String tag, int priority, String msg, Object... params);

    void v(String tag, String msg, Object... params);

    void w(String tag, String msg, Object... params);

    void d(String tag, String msg);

    void e(String tag, String msg);

    void i(String tag, String msg);

    void log(String tag, int priority, String msg);

    void v(String tag, String msg);

    void w(String tag, String msg);

    void d(String tag, String msg, Throwable e);

    void e(String tag, String msg, Throwable e);

    void i(String tag, String msg, Throwable e);

    void log(String tag, int priority, String msg, Throwable e);

    void v(String tag, String msg, Throwable e);

    void w(String tag, String msg, Throwable e);

    boolean isColorLevel();

    void flushLog();

    void d(String[] tags, String msg, Throwable e);

    void e(String[] tags, String msg, Throwable e);

    void i(String[] tags, String msg, Throwable e);

    void log(String[] tags, int priority, String msg, Throwable e);

    void v(String[] tags, String msg, Throwable e);

    void w(String[] tags, String msg, Throwable e);
}
