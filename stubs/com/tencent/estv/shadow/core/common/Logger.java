// Stand-in for the relocated Shadow plugin framework: the log that the framework writes to.
package com.tencent.estv.shadow.core.common;

public interface Logger {
    void info(String msg);
}
