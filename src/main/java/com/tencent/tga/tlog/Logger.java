/*
 * Holds a logger's name, minimum level and appender list, and passes each line that clears the
 * level to the appenders in the order they were added. The level is volatile and the appenders sit
 * in a Vector, since setLevel and the appender methods may run while lines are printed.
 */
package com.tencent.tga.tlog;

import com.tencent.tga.tlog.appender.Appender;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A named logger: a line at or above its level goes to each attached appender.
 */
public class Logger implements AppenderAttachable {

    private final String name;
    private final Vector<Appender> appenders = new Vector<>();
    /**
     * Starts at the lowest level, so nothing is filtered until setLevel is called.
     */
    private volatile Level level = Level.VERBOSE;

    public Logger(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public void addAppender(Appender appender) {
        appenders.add(appender);
    }

    @Override
    public Enumeration<Appender> getAllAppenders() {
        return appenders.elements();
    }

    @Override
    public boolean isAttached(Appender appender) {
        return appenders.contains(appender);
    }

    @Override
    public void removeAllAppenders() {
        appenders.clear();
    }

    public void println(Level level, String tag, String msg) {
        // Levels compare by enum order, VERBOSE first: with the logger at INFO a DEBUG line
        // returns here and a WARN line goes on.
        if (level.compareTo(this.level) < 0) {
            return;
        }
        // Loops over a snapshot array, so an appender added or removed by another call during this
        // pass changes neither the pass nor the live Vector's iteration.
        for (Appender appender : appenders.toArray(new Appender[0])) {
            appender.append(level, tag, msg);
        }
    }

    public void verbose(String tag, String msg) {
        println(Level.VERBOSE, tag, msg);
    }

    public void debug(String tag, String msg) {
        println(Level.DEBUG, tag, msg);
    }

    public void info(String tag, String msg) {
        println(Level.INFO, tag, msg);
    }

    public void warn(String tag, String msg) {
        println(Level.WARN, tag, msg);
    }

    public void error(String tag, String msg) {
        println(Level.ERROR, tag, msg);
    }

    public void fatal(String tag, String msg) {
        println(Level.FATAL, tag, msg);
    }
}
