package com.alletia.flutter.im;

/**
 * Build switches of the club module.
 */
public final class BuildConfig {

    /** libapp.so is taken from the game's OBB instead of the app (the hotfix patch then does not apply). */
    public static final boolean ENABLE_SLICE_MODE = false;

    public static final boolean ENABLE_HOTFIX_APP_SO = Flags.ENABLE_HOTFIX_APP_SO;

    /** Crash reporting starts with the service instead of the provider. */
    public static final boolean REMOVE_NON_CRITICAL = false;
}
