/*
 * Holds four fixed int constants named for enter and exit animations, plain and alpha.
 */
package com.alletia.flutter.im;

public final class AnimRes {
    public static final int enter_anim_alpha = 0x7f01001d;
    public static final int exit_anim_alpha = 0x7f01001f;
    public static final int enter_anim = 0x7f01001c;
    public static final int exit_anim = 0x7f01001e;
}
