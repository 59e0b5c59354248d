/*
 * Fixed int constants named for images: close and navigation-close buttons, loading, live entry,
 * picture-in-picture, danmu background and close, error tips background, main and minor buttons,
 * mute and unmute, empty state and splash.
 */
package com.alletia.flutter.im;

public final class DrawableRes2 {
    public static final int close = 0x7f080086;
    public static final int cyriren_loading = 0x7f0800db;
    public static final int live_entry = 0x7f0800da;
    public static final int pip = 0x7f080123;
    public static final int danmu_bg = 0x7f08009b;
    public static final int danmu_close = 0x7f08009c;
    public static final int err_tips_bg = 0x7f0800a1;
    public static final int ic_btn_main = 0x7f0800a7;
    public static final int ic_btn_minor = 0x7f0800a8;
    public static final int mute = 0x7f080112;
    public static final int nav_close = 0x7f080113;
    public static final int unmute = 0x7f080147;
    public static final int ic_empty = 0x7f0800ac;
    public static final int flutter_splash = 0x7f0800a3;
}
