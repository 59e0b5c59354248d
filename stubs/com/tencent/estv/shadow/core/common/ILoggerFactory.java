// Stand-in for the relocated Shadow plugin framework: makes the framework's loggers, one a name.
package com.tencent.estv.shadow.core.common;

public interface ILoggerFactory {
    Logger getLogger(String name);
}
