// Stand-in for the QUIC engine's per-request statistics.
package com.tencent.tquic.impl;

public class TnetStats {
    public boolean mIsQUIC;
    public boolean mIs0rtt;
    public long mConnectMillis;
    public long mTTfbMillis;
    public long mCompleteMillis;
    public long mBytesReceived;
}
