/*
 * Fixed int identifiers named for picture-in-picture margin, height and width.
 */
package com.alletia.flutter.im;

public final class DimenRes {
    public static final int pip_position_margin = 0x7f070159;
    public static final int pip_player_height = 0x7f070157;
    public static final int pip_player_width = 0x7f070158;
}
