package com.melvatia.sdk;

/**
 * The ping statistics of two sources, either of which may be null.
 */
public class PingStatsImpl implements PingStats {

    public final PingStats udp;
    public final PingStats tcp;

    public PingStatsImpl(PingStats udp, PingStats tcp) {
        this.udp = udp;
        this.tcp = tcp;
    }
}
