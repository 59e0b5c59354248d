/*
 * Fixed int identifiers named for five layouts: floating live entry and danmu, fullscreen and
 * loading screens, picture-in-picture player.
 */
package com.alletia.flutter.im;

public final class LayoutRes {
    public static final int float_live_entry = 0x7f0c0035;
    public static final int float_danmu = 0x7f0c0034;
    public static final int activity_fullscreen = 0x7f0c001c;
    public static final int pip_player = 0x7f0c0063;
    public static final int activity_loading = 0x7f0c001d;
}
