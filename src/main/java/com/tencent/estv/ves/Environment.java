/*
 * Lists backend environments, each with a numeric id, an HTTP host and a report host. getEnv turns
 * a stored id back into an environment, and the getters give each environment's hosts.
 */
package com.tencent.estv.ves;

public enum Environment {
    //开发环境
    DEV(0, "https://dev-api.example", "https://dev-api.example"),
    //测试环境
    TEST(1, "https://test-api.example", "https://test-api.example"),
    //接入测试环境
    ADAPT(2, "https://adapt-api.example", "https://adapt-api.example"),
    //体验环境
    TIYAN(3, "https://tiyan-api.example", "https://tiyan-api.example"),
    //预发环境
    PRE(4, "https://pre-api.example", "https://pre-api.example"),
    //生产环境
    RELEASE(5, "https://api.example", "https://api.example");


    /**
     * Ids run 0 to 5 in declaration order.
     */
    public final int ID;
    private final String httpIP;
    private final String reportIP;

    Environment(int id, String httpIpStr, String reportIpStr) {
        this.ID = id;
        this.httpIP = httpIpStr;
        this.reportIP = reportIpStr;
    }

    /**
     * Compares against each id in turn; any unmatched id, such as 6 or -1, falls through to
     * RELEASE.
     */
    public static Environment getEnv(int id) {

        if (id == DEV.ID) {
            return DEV;
        } else if (id == TEST.ID) {
            return TEST;
        } else if (id == ADAPT.ID) {
            return ADAPT;
        } else if (id == TIYAN.ID) {
            return TIYAN;
        } else if (id == PRE.ID) {
            return PRE;
        } else {
            return RELEASE;
        }
    }

    public String getHttpIP() {
        // A backend on this machine (system property "cyriren.backend"), when one is set, stands
        // in for the hosts above.
        return System.getProperty("cyriren.backend", httpIP);
    }


    /**
     * Unlike getHttpIP, no system property can replace this host.
     */
    public String getReportIP() {
        return reportIP;
    }
}
