/*
 * A static facade whose every method forwards its arguments unchanged to the same-named static
 * method of TLogOld and returns that method's result, so all behaviour, configuration state and
 * call order live in TLogOld. Callers pick an overload by argument types: v, d, i and w take a
 * bare message, a tag plus message, a format with arguments, or a tag plus format with arguments,
 * while e and f take optional tags and throwables instead of format arguments.
 */
package com.tencent.tga.tlog;

import java.util.List;

public class TLog {

    public static void enableFileAppender(boolean enable, String directory) {
        TLogOld.enableFileAppender(enable, directory);
    }

    public static void enableDebug(boolean enable) {
        TLogOld.enableDebug(enable);
    }

    public static void init() {
        TLogOld.init();
    }

    public static void unInit() {
        TLogOld.unInit();
    }

    /**
     * Two plain String arguments bind to v(tag, msg) below, not here, because Java tries
     * non-varargs overloads first; so a format whose single argument is a String is treated as tag
     * plus message.
     */
    public static void v(String format, Object... args) {
        TLogOld.v(format, args);
    }


    /**
     * 打印 verbose 日志信息
     *
     * @param tag 为了方便对输出的日志进行过滤
     * @param msg 需要记录的日志信息
     */
    public static void v(String tag, String msg) {
        TLogOld.v(tag, msg);
    }

    public static void v(String msg) {
        TLogOld.v(msg);
    }

    /**
     * 打印 verbose 日志信息
     *
     * @param tag 为了方便对输出的日志进行过滤
     */
    public static void v(String tag, String format, Object... args) {
        // Given two leading Strings and further arguments, Java picks this overload over v(format,
        // args) as the more specific, so the first String is read as a tag; d, i and w resolve the
        // same way.
        TLogOld.v(tag, format, args);
    }

    public static void d(String format, Object... args) {
        TLogOld.d(format, args);
    }

    /**
     * 打印 debug 日志信息
     */
    public static void d(String tag, String msg) {
        TLogOld.d(tag, msg);
    }

    public static void d(String msg) {
        TLogOld.d(msg);
    }

    public static void d(String tag, String format, Object... args) {
        TLogOld.d(tag, format, args);
    }

    public static void i(String format, Object... args) {
        TLogOld.i(format, args);
    }

    /**
     * 打印 info 日志信息
     *
     * @param tag 为了方便对输出的日志进行过滤
     * @param msg 需要记录的日志信息
     */
    public static void i(String tag, String msg) {
        TLogOld.i(tag, msg);
    }

    public static void i(String msg) {
        TLogOld.i(msg);
    }

    public static void i(String tag, String format, Object... args) {
        TLogOld.i(tag, format, args);
    }

    public static void w(String format, Object... args) {
        TLogOld.w(format, args);
    }

    /**
     * 打印 warn 日志信息
     *
     * @param tag 为了方便对输出的日志进行过滤
     * @param msg 需要记录的日志信息
     */
    public static void w(String tag, String msg) {
        TLogOld.w(tag, msg);
    }


    public static void w(String msg) {
        TLogOld.w(msg);
    }

    public static void w(String tag, String format, Object... args) {
        TLogOld.w(tag, format, args);
    }

    /**
     * 打印 error 日志信息
     *
     * @param tag 为了方便对输出的日志进行过滤
     * @param msg 需要记录的日志信息
     */
    public static void e(String tag, String msg) {
        TLogOld.e(tag, msg);
    }

    public static void e(String msg) {
        TLogOld.e(msg);
    }

    /**
     * A literal null as the second argument matches both e(msg, throwable) and e(tag, msg) and is
     * rejected at compile time as ambiguous; the same holds for f.
     */
    public static void e(String msg, Throwable throwable) {
        TLogOld.e(msg, throwable);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        TLogOld.e(tag, msg, throwable);
    }

    /**
     * 打印 fatal 日志信息
     *
     * @param tag 为了方便对输出的日志进行过滤
     * @param msg 需要记录的日志信息
     */
    public static void f(String tag, String msg) {
        TLogOld.f(tag, msg);
    }

    public static void f(String msg) {
        TLogOld.f(msg);
    }

    public static void f(String msg, Throwable throwable) {
        TLogOld.f(msg, throwable);

    }

    public static void f(String tag, String msg, Throwable throwable) {
        TLogOld.f(tag, msg, throwable);
    }

    public static String getStackTraceString(Throwable tr) {
        return TLogOld.getStackTraceString(tr);
    }

    public static void flush() {
        TLogOld.flush();
    }

    public static void printStackTrace(Throwable throwable) {
        TLogOld.printStackTrace(throwable);
    }

    /**
     * @param tag 为了方便对输出的日志进行过滤
     */
    public static void println(Level level, String tag, byte[] bytes) {
        TLogOld.println(level, tag, bytes);
    }

    public static void println(Level level, String tag, String msg) {
        TLogOld.println(level, tag, msg);
    }

    public static void setLevel(Level level) {
        TLogOld.setLevel(level);
    }

    /**
     * The raw List is passed through as is; how its elements are rendered is left to TLogOld.
     */
    public static void list(String tag, String title, List list) {
        TLogOld.list(tag, title, list);
    }
}
