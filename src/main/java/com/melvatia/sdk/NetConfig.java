package com.melvatia.sdk;

/**
 * The settings that the speed reports follow, at their defaults: the device id source, the
 * client's address as the server saw it (unknown until the server says), and how many reports
 * each callFrom may send between two resetControls calls.
 */
public class NetConfig {

    private static final int SPEED_REPORT_LIMIT = 3;

    private static final int DEVICE_ID_CONFIG = 0;
    private static final String EX_CLIENT_IP = "";

    public static int getDeviceIdConfig() {
        return DEVICE_ID_CONFIG;
    }

    public static String getExClientIp() {
        return EX_CLIENT_IP;
    }

    public static int getSpeedReportLimitCallFrom1() {
        return SPEED_REPORT_LIMIT;
    }

    public static int getSpeedReportLimitCallFrom2() {
        return SPEED_REPORT_LIMIT;
    }

    public static int getSpeedReportLimitCallFrom3() {
        return SPEED_REPORT_LIMIT;
    }

    public static int getSpeedReportLimitCallFrom4() {
        return SPEED_REPORT_LIMIT;
    }

    public static int getSpeedReportLimitCallFrom5() {
        return SPEED_REPORT_LIMIT;
    }
}
