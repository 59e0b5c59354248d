/*
 * Combines a UDP-side and a TCP-side StatsSource into one StatsSource. The constructor builds one
 * PingStatsImpl and one UdpStatsImpl from both sides, and the getters return those fixed objects.
 */
package com.melvatia.sdk;

public class DualStatsSource implements StatsSource {

    private UdpStats udpStats;
    private PingStats pingStats;


    /**
     * Either source may be null; that side is then passed on as null.
     */
    public DualStatsSource(StatsSource udp, StatsSource tcp) {
        this.pingStats = new PingStatsImpl(udp != null ? udp.getPingStats() : null,
                                           tcp != null ? tcp.getPingStats() : null);
        this.udpStats = new UdpStatsImpl(udp != null ? udp.getUdpStats() : null,
                                         tcp != null ? tcp.getUdpStats() : null);
    }

    @Override
    public UdpStats getUdpStats() {
        return udpStats;
    }

    @Override
    public PingStats getPingStats() {
        return pingStats;
    }
}
