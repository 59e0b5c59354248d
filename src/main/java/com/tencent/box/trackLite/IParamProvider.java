package com.tencent.box.trackLite;

/**
 * The host's part of the common report parameters, read at each report.
 */
public interface IParamProvider {

    String getEnv();

    String getMatchName();

    String getRoomID();

    String getTournamentId();
}
