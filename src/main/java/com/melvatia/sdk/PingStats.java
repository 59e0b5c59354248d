package com.melvatia.sdk;

/**
 * Ping (TCP) probe statistics.
 */
public interface PingStats {
}
