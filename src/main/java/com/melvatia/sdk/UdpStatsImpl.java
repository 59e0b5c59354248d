package com.melvatia.sdk;

/**
 * The UDP statistics of two sources, either of which may be null.
 */
public class UdpStatsImpl implements UdpStats {

    public final UdpStats udp;
    public final UdpStats tcp;

    public UdpStatsImpl(UdpStats udp, UdpStats tcp) {
        this.udp = udp;
        this.tcp = tcp;
    }
}
