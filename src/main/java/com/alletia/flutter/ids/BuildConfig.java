package com.alletia.flutter.ids;

/**
 * The build switches, as this package reads them.
 */
public final class BuildConfig {
    public static final boolean ENABLE_SLICE_MODE = com.alletia.flutter.im.BuildConfig.ENABLE_SLICE_MODE;
    public static final boolean ENABLE_HOTFIX_APP_SO = com.alletia.flutter.im.BuildConfig.ENABLE_HOTFIX_APP_SO;
}
