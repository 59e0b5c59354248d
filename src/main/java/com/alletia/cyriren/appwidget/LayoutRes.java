/*
 * Names the widget module's layout resource ids as int fields, sorted by name with ascending
 * values. Fifteen are blank finals set in the static block, read at run time, and the rest are
 * inline compile-time constants.
 */
package com.alletia.cyriren.appwidget;

/** Layout resource ids of the widget module. */
public final class LayoutRes {
    public static final int activity_pk_config = 2131492900;
    /**
     * battle_item_loading through battle_list_item_performance are four consecutive blank finals,
     * 2131492917 to 2131492920.
     */
    public static final int battle_item_loading;
    public static final int battle_item_new_loading;
    /**
     * IdRes.battle_list_item, a view id, is 2131296342; this layout id of the same name is
     * 2131492919.
     */
    public static final int battle_list_item;
    public static final int battle_list_item_performance;
    public static final int layout_widget_battle_empty_view = 2131492945;
    public static final int layout_widget_default_loading = 2131492946;
    public static final int layout_widget_friend_empty_view = 2131492947;
    public static final int layout_widget_loading_small = 2131492948;
    public static final int online_friend_item_large;
    public static final int online_friend_item_loading;
    public static final int online_friend_item_small = 2131492979;
    public static final int support_list_item = 2131492991;
    public static final int widget_empty_refresh_anim_layout;
    public static final int widget_layout_battle_content;
    public static final int widget_layout_commercial_content;
    public static final int widget_layout_friend_info_small_content = 2131493005;
    public static final int widget_layout_friend_large;
    public static final int widget_layout_friend_large_content = 2131493007;
    public static final int widget_layout_friend_small;
    public static final int widget_layout_vs_content = 2131493009;
    public static final int widget_layout_vs_content_normal = 2131493010;
    public static final int widget_layout_vs_content_register = 2131493011;
    public static final int widget_layout_vs_large = 2131493012;
    /**
     * Large and small variants pair up with adjacent values: widget_net_error_layout_large is
     * 2131493013 and the small one 2131493014, while widget_no_role_layout_large is 2131493015 and
     * the small one 2131493016. Only the large one of each pair is set in the static block.
     */
    public static final int widget_net_error_layout_large;
    public static final int widget_net_error_layout_small = 2131493014;
    public static final int widget_no_role_layout_large;
    public static final int widget_no_role_layout_small = 2131493016;
    public static final int widget_permission_hint = 2131493017;
    /**
     * The plain and _white refresh animation layouts are 2131493018 and 2131493019, and both are
     * blank finals.
     */
    public static final int widget_refresh_anim_layout;
    public static final int widget_refresh_anim_layout_white;

    static {
        battle_item_loading = 2131492917;
        battle_item_new_loading = 2131492918;
        battle_list_item = 2131492919;
        battle_list_item_performance = 2131492920;
        online_friend_item_large = 2131492977;
        online_friend_item_loading = 2131492978;
        widget_empty_refresh_anim_layout = 2131493002;
        widget_layout_battle_content = 2131493003;
        widget_layout_commercial_content = 2131493004;
        widget_layout_friend_large = 2131493006;
        widget_layout_friend_small = 2131493008;
        widget_net_error_layout_large = 2131493013;
        widget_no_role_layout_large = 2131493015;
        widget_refresh_anim_layout = 2131493018;
        widget_refresh_anim_layout_white = 2131493019;
    }
}
