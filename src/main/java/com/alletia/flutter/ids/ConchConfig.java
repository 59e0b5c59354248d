package com.alletia.flutter.ids;

import com.alletia.flutter.im.Flags;

/**
 * The asset, patch and .so switches, as this package reads them.
 */
public final class ConchConfig {
    public static final boolean USE_REMOTE_RES = Flags.USE_REMOTE_RES;
    public static final boolean ENABLE_HOTFIX_APP_SO = BuildConfig.ENABLE_HOTFIX_APP_SO;
    public static final boolean ENABLE_SLICE_MODE = BuildConfig.ENABLE_SLICE_MODE;
    /** libapp.so and libflutter.so are loaded from a folder of their own after an MD5 check. */
    public static final boolean useDynamicSo = Flags.DEFAULT_OFF;
}
