/*
 * Lists the widget module's drawable resource ids, icons and backgrounds alike, as int fields
 * sorted by name with ascending values. Literal initializers make compile-time constants inlined
 * at each use, while the fields assigned in the static block are set when the class initializes
 * and are read at run time. Some names repeat across classes with different values, such as item_1
 * here at 2131230969 and IdRes.item_1 at 2131296516. The class qualifier alone tells which kind of
 * resource an int names.
 */
package com.alletia.cyriren.appwidget;

/** Drawable resource ids of the widget module. */
public final class DrawableRes2 {
    public static final int battle_list_bg;
    public static final int battle_performance_divider_left = 2131230837;
    public static final int battle_performance_divider_right = 2131230838;
    public static final int battle_performance_empty_indicator = 2131230839;
    public static final int bg_cover_vs = 2131230841;
    public static final int bg_empty_list = 2131230842;
    public static final int bg_perm_hint = 2131230843;
    public static final int bg_r_12_place_holder = 2131230844;
    public static final int bg_r_4_place_holder = 2131230845;
    public static final int bg_r_8_place_holder = 2131230846;
    public static final int bg_vs = 2131230848;
    public static final int bg_vs_avatar_circle = 2131230849;
    public static final int bg_vs_gift = 2131230850;
    public static final int bg_vs_preview = 2131230851;
    public static final int bg_widget_entrances_area = 2131230852;
    public static final int bg_widget_entrances_area_mini = 2131230853;
    public static final int bg_widget_r_16_default_grey = 2131230854;
    public static final int bg_widget_r_20_default_grey = 2131230855;
    public static final int btn_txt_drawable = 2131230864;
    public static final int circle_txt = 2131230865;
    public static final int commercial_countdown = 2131230868;
    public static final int commercial_items_bg = 2131230869;
    public static final int commercial_list_bg = 2131230870;
    public static final int demo_battle_badge = 2131230895;
    public static final int drawable_widget_item_loading = 2131230907;
    public static final int empty_image_spin_progress;
    public static final int ic_battle_countdown = 2131230914;
    public static final int ic_bros = 2131230915;
    public static final int ic_checkbox = 2131230918;
    public static final int ic_close = 2131230919;
    public static final int ic_female_bfs = 2131230921;
    public static final int ic_gaming;
    public static final int ic_head_load_error;
    public static final int ic_hot = 2131230924;
    public static final int ic_item_bought = 2131230925;
    public static final int ic_item_price = 2131230926;
    public static final int ic_list_bg_blur = 2131230929;
    public static final int ic_lover = 2131230930;
    public static final int ic_male_bfs = 2131230931;
    public static final int ic_no_auth_btn_bg = 2131230932;
    public static final int ic_no_auth_icon = 2131230933;
    public static final int ic_no_net_btn_bg = 2131230934;
    public static final int ic_no_network = 2131230935;
    public static final int ic_online;
    /**
     * The four page arrow ids run from 2131230937 to 2131230940 in the order down disabled, down
     * enabled, up disabled, up enabled, and each is a blank final set in the static block.
     */
    public static final int ic_page_down_disable;
    public static final int ic_page_down_enable;
    public static final int ic_page_up_disable;
    public static final int ic_page_up_enable;
    public static final int ic_progress_blue = 2131230945;
    public static final int ic_progress_red = 2131230946;
    /**
     * ic_refresh is a blank final, while the next names, ic_refresh_grey and
     * ic_small_widget_refresh, are inline constants; all three have distinct ids.
     */
    public static final int ic_refresh;
    public static final int ic_refresh_grey = 2131230948;
    public static final int ic_shop_arror = 2131230949;
    public static final int ic_shop_item_open = 2131230950;
    public static final int ic_shop_open_mask = 2131230951;
    public static final int ic_small_widget_refresh = 2131230952;
    public static final int ic_vs_button = 2131230953;
    public static final int ic_vs_countdown = 2131230954;
    public static final int ic_vs_normal = 2131230955;
    public static final int ic_vs_title = 2131230956;
    public static final int ic_warning = 2131230957;
    public static final int ic_widget_gift = 2131230958;
    public static final int ic_widget_kill = 2131230959;
    public static final int ic_widget_launch = 2131230960;
    public static final int ic_widget_refresh = 2131230961;
    public static final int ic_widget_refresh_white;
    /**
     * image_spin_progress and image_spin_progress_white are consecutive, 2131230966 and
     * 2131230967; empty_image_spin_progress shares the suffix but sorts earlier at 2131230908.
     */
    public static final int image_spin_progress;
    public static final int image_spin_progress_white;
    public static final int img_circle_bg = 2131230968;
    public static final int item_1 = 2131230969;
    /**
     * Slots 1 to 5 each have a bg and an empty_bg id, alternating from 2131230970 to 2131230979,
     * so slot n holds 2131230968 + 2n and 2131230969 + 2n. For n = 3 that gives 2131230974 and
     * 2131230975, the values of item_3_bg and item_3_empty_bg. item_1 itself, 2131230969, sits
     * just before this run.
     */
    public static final int item_1_bg;
    public static final int item_1_empty_bg;
    public static final int item_2_bg;
    public static final int item_2_empty_bg;
    public static final int item_3_bg;
    public static final int item_3_empty_bg;
    public static final int item_4_bg;
    public static final int item_4_empty_bg;
    public static final int item_5_bg;
    public static final int item_5_empty_bg;
    /**
     * item_empty_bg at 2131230980 follows the numbered slots and is a separate id from each
     * item_n_empty_bg.
     */
    public static final int item_empty_bg;
    public static final int item_small_bg = 2131230981;
    public static final int item_thanks_note = 2131230982;
    /**
     * The field name is spelled as shown, and any reference must match it exactly.
     */
    public static final int item_unkown_bg;
    public static final int large_error_cover_bg = 2131231000;
    public static final int list_divider = 2131231001;
    /**
     * The five cyriren_widget drawables are inline constants with consecutive values from
     * 2131231005 to 2131231009.
     */
    public static final int cyriren_widget_battle_preview = 2131231005;
    public static final int cyriren_widget_commercial_preview = 2131231006;
    public static final int cyriren_widget_large_bg = 2131231007;
    public static final int cyriren_widget_preview_large = 2131231008;
    public static final int cyriren_widget_preview_small = 2131231009;
    public static final int progress_drawable = 2131231080;
    /**
     * status_gaming, status_offline and status_online hold 2131231107, 2131231108 and 2131231109;
     * only status_offline is assigned in the static block, so it alone is not inlined.
     */
    public static final int status_gaming = 2131231107;
    public static final int status_offline;
    public static final int status_online = 2131231109;
    public static final int vs_refresh = 2131231122;
    public static final int widget_battle_bg;
    public static final int widget_commercial_bg = 2131231126;
    public static final int widget_friend_list_bg = 2131231127;
    public static final int widget_small_bg = 2131231128;

    static {
        // Twenty-seven blank finals are set here, each exactly once, in the same name order as
        // their declarations.
        battle_list_bg = 2131230836;
        empty_image_spin_progress = 2131230908;
        ic_gaming = 2131230922;
        ic_head_load_error = 2131230923;
        ic_online = 2131230936;
        ic_page_down_disable = 2131230937;
        ic_page_down_enable = 2131230938;
        ic_page_up_disable = 2131230939;
        ic_page_up_enable = 2131230940;
        ic_refresh = 2131230947;
        ic_widget_refresh_white = 2131230962;
        image_spin_progress = 2131230966;
        image_spin_progress_white = 2131230967;
        // Ten item slot backgrounds are assigned in one run, bg then empty_bg for each slot from 1
        // to 5.
        item_1_bg = 2131230970;
        item_1_empty_bg = 2131230971;
        item_2_bg = 2131230972;
        item_2_empty_bg = 2131230973;
        item_3_bg = 2131230974;
        item_3_empty_bg = 2131230975;
        item_4_bg = 2131230976;
        item_4_empty_bg = 2131230977;
        item_5_bg = 2131230978;
        item_5_empty_bg = 2131230979;
        item_empty_bg = 2131230980;
        item_unkown_bg = 2131230983;
        status_offline = 2131231108;
        widget_battle_bg = 2131231125;
    }
}
