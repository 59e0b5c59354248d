package com.melvatia.sdk;

/**
 * A source of probe statistics: UDP and ping (TCP) figures.
 */
public interface StatsSource {

    UdpStats getUdpStats();

    PingStats getPingStats();
}
