/*
 * Fixed int identifiers named for views: danmu, picture-in-picture revert, close and mute
 * controls, cover, video controller, tips, retry and error tips, empty image, loading, back, web
 * view, fullscreen content, image and progress text.
 */
package com.alletia.flutter.im;

public final class IdRes {

    public static final int danmu_view = 0x7f09009b;
    public static final int pip_revert = 0x7f09017e;
    public static final int close = 0x7f09007d;

    public static final int mute = 0x7f090155;
    public static final int cover_view = 0x7f09008b;
    public static final int video_controller_view = 0x7f09022d;
    public static final int tips = 0x7f090200;

    public static final int retry = 0x7f0901ae;
    public static final int err_tips = 0x7f0900ac;

    public static final int iv_empty = 0x7f0900df;
    public static final int loading = 0x7f0900ff;
    public static final int back = 0x7f09004f;
    public static final int webView = 0x7f09023e;
    public static final int fullscreen_content = 0x7f0900bc;
    public static final int image = 0x7f0900ce;
    public static final int tv_progress = 0x7f090219;

}
