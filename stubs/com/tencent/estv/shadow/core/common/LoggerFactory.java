// Stand-in for the relocated Shadow plugin framework: where the framework's loggers come from,
// once the host has set a factory; before that the framework logs nothing.
package com.tencent.estv.shadow.core.common;

public final class LoggerFactory {
    private static volatile ILoggerFactory factory;

    private LoggerFactory() {
    }

    public static void setILoggerFactory(ILoggerFactory loggerFactory) {
        factory = loggerFactory;
    }

    public static Logger getLogger(Class<?> clazz) {
        ILoggerFactory current = factory;
        return current == null ? null : current.getLogger(clazz.getName());
    }
}
