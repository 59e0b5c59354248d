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

    /** The Flutter assets come as a package from the backend (config/get_client_framework). */
    public static final Boolean USE_REMOTE_RES = ON;

    /** A libapp.so patch from the backend may replace the built-in one. */
    public static final Boolean ENABLE_HOTFIX_APP_SO = ON;

}
