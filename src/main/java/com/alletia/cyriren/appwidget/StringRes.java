/*
 * Collects the widget module's string resource ids as int fields, sorted by name with ascending
 * values. Seven are blank finals set in the static block and the rest are inline compile-time
 * constants. Several names match IdRes fields that hold other values.
 */
package com.alletia.cyriren.appwidget;

/** String resource ids of the widget module. */
public final class StringRes {
    public static final int activity = 2131755053;
    public static final int app_name = 2131755056;
    public static final int battle_launch_tip = 2131755079;
    public static final int buy_it = 2131755080;
    public static final int commercial_countdown_hour = 2131755114;
    public static final int commercial_items_refresh_text = 2131755115;
    public static final int commercial_title = 2131755116;
    public static final int commercial_widget_name = 2131755117;
    public static final int empty_performance = 2131755145;
    public static final int friend_list_title = 2131755152;
    /**
     * friend_list_title_cn is 2131755153, between friend_list_title and friend_widget_name.
     */
    public static final int friend_list_title_cn;
    public static final int friend_widget_name = 2131755154;
    public static final int kill = 2131755160;
    public static final int large_friend_widget_name = 2131755162;
    public static final int login = 2131755167;
    public static final int no_friends = 2131755225;
    public static final int no_network_tips = 2131755226;
    public static final int no_role_tips = 2131755227;
    public static final int performance = 2131755234;
    public static final int permission_hint = 2131755235;
    public static final int pop_vs_preview_desc = 2131755241;
    public static final int pop_vs_title = 2131755242;
    public static final int recent_battle_record = 2131755248;
    public static final int register_vs = 2131755252;
    public static final int retry = 2131755257;
    public static final int reward_info = 2131755258;
    public static final int reward_status = 2131755259;
    /**
     * The five staus_ fields are consecutive blank finals, 2131755298 to 2131755302. Their
     * spelling is the field name, and references must use it as written.
     */
    public static final int staus_gaming;
    public static final int staus_lobyy_idle;
    public static final int staus_online_d;
    public static final int staus_online_h;
    public static final int staus_online_m;
    public static final int team_vs_title = 2131755308;
    public static final int today_score = 2131755324;
    public static final int view_player = 2131755327;
    public static final int view_player_desc = 2131755328;
    /**
     * The countdown strings for day, hour and sec are 2131755329 to 2131755331, followed by
     * vs_round at 2131755332.
     */
    public static final int vs_countdown_day = 2131755329;
    public static final int vs_countdown_hour = 2131755330;
    public static final int vs_countdown_sec = 2131755331;
    public static final int vs_round = 2131755332;
    /**
     * widget_added gets 2131755333 in the static block, between vs_round and widget_desc.
     */
    public static final int widget_added;
    public static final int widget_desc = 2131755334;
    public static final int widget_name_battle_record = 2131755335;
    public static final int widget_title = 2131755336;

    static {
        friend_list_title_cn = 2131755153;
        staus_gaming = 2131755298;
        staus_lobyy_idle = 2131755299;
        staus_online_d = 2131755300;
        staus_online_h = 2131755301;
        staus_online_m = 2131755302;
        widget_added = 2131755333;
    }
}
