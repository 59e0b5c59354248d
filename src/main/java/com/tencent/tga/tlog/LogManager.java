/*
 * Holds two static Logger singletons created at class load with DEBUG level; each getter returns
 * the same instance on every call.
 */
package com.tencent.tga.tlog;

public class LogManager {

    private static Logger rootLogger;


    private static Logger reportLogger;

    static {
        rootLogger = new Logger("tga_plugin.txt");
        rootLogger.setLevel(Level.DEBUG);


        reportLogger = new Logger("report_data.txt");
        reportLogger.setLevel(Level.DEBUG);
    }


    public static Logger getReportLogger() {
        return reportLogger;
    }

    public static Logger getRootLogger() {
        return rootLogger;
    }

    /**
     * After this both getters return null, and nothing here recreates the loggers.
     */
    public static void releaseLeak() {
        rootLogger = null;
        reportLogger = null;
    }
}
