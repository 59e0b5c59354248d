package com.alletia.flutter.im;

/**
 * Boxed Booleans are not compile-time constants, so callers read them at runtime.
 */
public final class Flags {

    public static final Boolean OFF = false;

    public static final Boolean ON = true;

    public static final Boolean DEFAULT_OFF = false;

    public static final Boolean DEFAULT_OFF_COPY = DEFAULT_OFF;

    public static final Boolean DEFAULT_OFF_COPY_2 = DEFAULT_OFF_COPY;

}
