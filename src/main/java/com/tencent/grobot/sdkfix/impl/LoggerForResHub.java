/*
 * Adapts the IRLog logging interface to PatchLog.printLog and maps each level method to its
 * Android Log priority. Every call passes false as printLog's second flag and forwards the
 * throwable when one is given. Overloads without format arguments pass the message as the only
 * argument to "%s". Overloads with an array of tags use the first element as the tag.
 */
package com.tencent.grobot.sdkfix.impl;

import android.util.Log;

import com.tencent.raft.standard.log.IRLog;

public class LoggerForResHub implements IRLog {
    @Override
    public void d(String tag, String msg, Object... params) {
        // Arguments are forwarded as-is, so msg serves as the format pattern.
        PatchLog.printLog(Log.DEBUG, false, null, tag, msg, params);

    }

    @Override
    public void e(String tag, String msg, Object... params) {
        PatchLog.printLog(Log.ERROR, false, null, tag, msg, params);

    }

    @Override
    public void i(String tag, String msg, Object... params) {
        PatchLog.printLog(Log.INFO, false, null, tag, msg, params);

    }

    @Override
    public void log(String tag, int priority, String msg, Object... params) {
        // The caller's priority is passed through unchanged, with no range check.
        PatchLog.printLog(priority, false, null, tag, msg, params);

    }

    @Override
    public void v(String tag, String msg, Object... params) {
        PatchLog.printLog(Log.VERBOSE, false, null, tag, msg, params);

    }

    @Override
    public void w(String tag, String msg, Object... params) {
        PatchLog.printLog(Log.WARN, false, null, tag, msg, params);

    }

    @Override
    public void d(String tag, String msg) {
        // msg goes in as the single argument to a "%s" pattern and not as the pattern itself.
        PatchLog.printLog(Log.DEBUG, false, null, tag, "%s", msg);
    }

    @Override
    public void e(String tag, String msg) {
        PatchLog.printLog(Log.ERROR, false, null, tag, "%s", msg);
    }

    @Override
    public void i(String tag, String msg) {
        PatchLog.printLog(Log.INFO, false, null, tag, "%s", msg);
    }

    @Override
    public void log(String tag, int priority, String msg) {
        PatchLog.printLog(priority, false, null, tag, "%s", msg);
    }

    @Override
    public void v(String tag, String msg) {
        PatchLog.printLog(Log.VERBOSE, false, null, tag, "%s", msg);
    }

    @Override
    public void w(String tag, String msg) {
        PatchLog.printLog(Log.WARN, false, null, tag, "%s", msg);
    }

    @Override
    public void d(String tag, String msg, Throwable e) {
        // Same priority mapping as the plain overloads, with the throwable passed along to
        // printLog.
        PatchLog.printLog(Log.DEBUG, false, e, tag, "%s", msg);
    }

    @Override
    public void e(String tag, String msg, Throwable e) {
        PatchLog.printLog(Log.ERROR, false, e, tag, "%s", msg);
    }

    @Override
    public void i(String tag, String msg, Throwable e) {
        PatchLog.printLog(Log.INFO, false, e, tag, "%s", msg);
    }

    @Override
    public void log(String tag, int priority, String msg, Throwable e) {
        PatchLog.printLog(priority, false, e, tag, "%s", msg);
    }

    @Override
    public void v(String tag, String msg, Throwable e) {
        PatchLog.printLog(Log.VERBOSE, false, e, tag, "%s", msg);
    }

    @Override
    public void w(String tag, String msg, Throwable e) {
        PatchLog.printLog(Log.WARN, false, e, tag, "%s", msg);
    }

    @Override
    public boolean isColorLevel() {
        // Always false for this adapter.
        return false;
    }

    /**
     * Nothing to flush: this class keeps no buffer of its own.
     */
    @Override
    public void flushLog() {

    }

    @Override
    public void d(String[] msgs, String msg, Throwable e) {
        // Uses msgs[0] as the tag, so {"Net","Sub"} logs under "Net"; an empty array gives an
        // empty tag, and a null array throws NullPointerException.
        PatchLog.printLog(Log.DEBUG, false, e, msgs.length > 0 ? msgs[0] : "", "%s", msg);
    }

    @Override
    public void e(String[] msgs, String msg, Throwable e) {
        PatchLog.printLog(Log.ERROR, false, e, msgs.length > 0 ? msgs[0] : "", "%s", msg);
    }

    @Override
    public void i(String[] msgs, String msg, Throwable e) {
        PatchLog.printLog(Log.INFO, false, e, msgs.length > 0 ? msgs[0] : "", "%s", msg);
    }

    @Override
    public void log(String[] msgs, int priority, String msg, Throwable e) {
        PatchLog.printLog(priority, false, e, msgs.length > 0 ? msgs[0] : "", "%s", msg);
    }

    @Override
    public void v(String[] msgs, String msg, Throwable e) {
        PatchLog.printLog(Log.VERBOSE, false, e, msgs.length > 0 ? msgs[0] : "", "%s", msg);
    }

    @Override
    public void w(String[] msgs, String msg, Throwable e) {
        PatchLog.printLog(Log.WARN, false, e, msgs.length > 0 ? msgs[0] : "", "%s", msg);
    }
}
