package com.melvatia.sdk;

/**
 * UDP probe statistics.
 */
public interface UdpStats {
}
