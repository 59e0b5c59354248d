// Stand-in for the QUIC engine's request configuration; the stand-in request uses the timeouts.
package com.tencent.tquic.impl;

/**
 * Keeps only the connect and total timeouts (10 s and 30 s by default); every other setter returns
 * the builder and stores nothing.
 */
public class TnetConfig {
    final int connectTimeoutMillis;
    final int totalTimeoutMillis;

    private TnetConfig(Builder builder) {
        connectTimeoutMillis = builder.connectTimeoutMillis;
        totalTimeoutMillis = builder.totalTimeoutMillis;
    }

    public static class Builder {
        private int connectTimeoutMillis = 10_000;
        private int totalTimeoutMillis = 30_000;

        public Builder setIsCustom(boolean custom) {
            return this;
        }

        public Builder setConnectTimeoutMillis(int millis) {
            connectTimeoutMillis = millis;
            return this;
        }

        public Builder setIdleTimeoutMillis(int millis) {
            return this;
        }

        public Builder setTotalTimeoutMillis(int millis) {
            totalTimeoutMillis = millis;
            return this;
        }

        public Builder setForceZeroRTT(boolean force) {
            return this;
        }

        public Builder setUseSessionReuse(boolean reuse) {
            return this;
        }

        public Builder setCongestionType(int type) {
            return this;
        }

        public TnetConfig build() {
            return new TnetConfig(this);
        }
    }
}
