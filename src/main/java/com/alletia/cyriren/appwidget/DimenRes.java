/*
 * Names the widget module's dimension resource ids as int fields, sorted by name with values
 * rising in the same order. Twenty entries carry literal initializers and are inlined as
 * compile-time constants; the seven set in the static block stay ordinary static reads that
 * initialize the class on first use.
 */
package com.alletia.cyriren.appwidget;

/** Dimension resource ids of the widget module. */
public final class DimenRes {
    public static final int battle_segment_icon_height;
    public static final int battle_segment_icon_width;
    public static final int bg_corner_radius;
    public static final int friend_head_size;
    public static final int friend_title_text_size = 2131165402;
    public static final int history_segment_icon_height = 2131165412;
    public static final int large_widget_height = 2131165416;
    public static final int large_widget_width = 2131165417;
    public static final int list_corner_radius;
    public static final int list_margin = 2131165419;
    public static final int list_padding = 2131165420;
    public static final int online_status_icon_size = 2131165532;
    public static final int shop_item_price_margin_bottom = 2131165539;
    public static final int shop_item_price_size = 2131165540;
    public static final int target_badge_height = 2131165545;
    public static final int target_badge_width = 2131165546;
    public static final int target_segment_icon_height = 2131165547;
    public static final int target_segment_icon_width = 2131165548;
    public static final int vs_user_header_radius = 2131165566;
    public static final int widget_commercial_list_width;
    public static final int widget_empty_width = 2131165568;
    public static final int widget_error_btn_margin_top = 2131165569;
    public static final int widget_error_hint_txt = 2131165570;
    public static final int widget_error_img_margin_top = 2131165571;
    public static final int widget_error_width = 2131165572;
    public static final int widget_friend_list_width = 2131165573;
    public static final int widget_segment_badge_size;

    static {
        // Paired height and width ids sit next to each other, here 2131165265 and 2131165266, and
        // target_segment_icon_height and target_segment_icon_width are 2131165547 and 2131165548.
        // Both are plain int, so swapping one for the other still compiles.
        battle_segment_icon_height = 2131165265;
        battle_segment_icon_width = 2131165266;
        bg_corner_radius = 2131165267;
        friend_head_size = 2131165401;
        list_corner_radius = 2131165418;
        widget_commercial_list_width = 2131165567;
        widget_segment_badge_size = 2131165574;
    }
}
