/*
 * Maps each view id of the widget module to an int, so code can address a view through an IdRes
 * field. Names are sorted and values increase with them. Inline literals make compile-time
 * constants, and the 82 blank finals take their values in the static block when the class
 * initializes. Several names also exist in sibling classes with other values, among them
 * commercial_title, kill, performance, permission_hint and register_vs in StringRes, and
 * battle_list_item in LayoutRes. Importing the wrong class still compiles but yields an id of
 * another kind.
 */
package com.alletia.cyriren.appwidget;

/** View id resource ids of the widget module. */
public final class IdRes {
    public static final int activity_icon = 2131296320;
    public static final int anchor = 2131296327;
    public static final int battle_bg;
    public static final int battle_list_empty_layout;
    public static final int battle_list_item;
    public static final int battle_list_layout;
    public static final int battle_lv;
    public static final int bg;
    public static final int bg2;
    public static final int bgLoadingPageImageView = 2131296348;
    /**
     * The drawable of the same name, DrawableRes2.bg_vs_gift, is 2131230850; this view id is
     * 2131296349, and the two are not interchangeable.
     */
    public static final int bg_vs_gift = 2131296349;
    public static final int big_segment_icon;
    public static final int blue_name = 2131296352;
    public static final int blue_val_txt = 2131296353;
    public static final int close_img = 2131296400;
    public static final int comm_item_layout = 2131296402;
    public static final int commercial_bg;
    public static final int commercial_grid_layout;
    public static final int commercial_items_refresh_text;
    public static final int commercial_list_layout;
    /**
     * StringRes.commercial_title is 2131755116; this field shares the name but is the view id
     * 2131296407.
     */
    public static final int commercial_title = 2131296407;
    public static final int commercial_title_divider;
    public static final int commercial_title_text = 2131296409;
    public static final int countdown_layout = 2131296421;
    public static final int countdown_txt;
    public static final int cur_rating;
    public static final int debug_refresh_time;
    /**
     * divder and divider are two separate fields, 2131296453 and 2131296454. Typing one for the
     * other compiles and refers to a different view.
     */
    public static final int divder = 2131296453;
    public static final int divider = 2131296454;
    public static final int friend_header;
    public static final int friend_large_parent = 2131296483;
    public static final int gift_icon;
    public static final int goal_countdown_txt;
    public static final int head_layout = 2131296493;
    public static final int hint_txt = 2131296494;
    public static final int ic_vs = 2131296499;
    public static final int img_blue_head = 2131296505;
    public static final int img_intimacy;
    public static final int img_more = 2131296507;
    public static final int img_red_head = 2131296509;
    public static final int img_register_bg = 2131296510;
    public static final int img_vs_bg = 2131296511;
    /**
     * Item slots 1 to 4 each use six consecutive ids in the order item_n, bought, img, price,
     * price_icon, price_layout, so item_n equals 2131296510 + 6n. For n = 4 that gives 2131296534,
     * which matches item_4 in the static block, and item_4_price_layout ends the run at
     * 2131296539.
     */
    public static final int item_1;
    public static final int item_1_bought;
    public static final int item_1_img;
    public static final int item_1_price;
    /**
     * Within each slot group only the price_icon field has an inline literal, so it alone is a
     * compile-time constant and is inlined into calling code.
     */
    public static final int item_1_price_icon = 2131296520;
    public static final int item_1_price_layout;
    public static final int item_2;
    public static final int item_2_bought;
    public static final int item_2_img;
    public static final int item_2_price;
    public static final int item_2_price_icon = 2131296526;
    public static final int item_2_price_layout;
    public static final int item_3;
    public static final int item_3_bought;
    public static final int item_3_img;
    public static final int item_3_price;
    public static final int item_3_price_icon = 2131296532;
    public static final int item_3_price_layout;
    public static final int item_4;
    public static final int item_4_bought;
    public static final int item_4_img;
    public static final int item_4_price;
    public static final int item_4_price_icon = 2131296538;
    public static final int item_4_price_layout;
    /**
     * item_large, item_segment_icon and item_small continue straight after the slots, at
     * 2131296540 to 2131296542.
     */
    public static final int item_large;
    public static final int item_segment_icon;
    public static final int item_small;
    public static final int kd = 2131296557;
    public static final int kd_layout = 2131296558;
    public static final int kd_val;
    public static final int kda;
    /**
     * StringRes.kill, a string id, is 2131755160; this view id of the same name is 2131296561.
     */
    public static final int kill = 2131296561;
    public static final int kill_layout = 2131296562;
    public static final int kill_num_val;
    public static final int launch_game_layout;
    public static final int layout_countdown = 2131296569;
    public static final int layout_pk = 2131296572;
    public static final int layout_pk_blue = 2131296573;
    public static final int layout_pk_red = 2131296574;
    public static final int layout_register_btn = 2131296575;
    /**
     * line1, line3 and line4 are consecutive, 2131296584 to 2131296586. The mini set, miniLine1 to
     * miniLine3, sits at 2131296624 to 2131296626.
     */
    public static final int line1 = 2131296584;
    public static final int line3 = 2131296585;
    public static final int line4 = 2131296586;
    public static final int list_bg;
    public static final int list_empty_layout;
    public static final int list_empty_txt;
    public static final int loading = 2131296596;
    public static final int loading_layout = 2131296597;
    public static final int logo = 2131296606;
    public static final int main = 2131296608;
    public static final int match_layout = 2131296610;
    public static final int match_mode;
    public static final int match_result;
    /**
     * CamelCase names such as this one are sorted in with the snake_case ones by character code,
     * where uppercase letters come before the underscore. That is why bgLoadingPageImageView falls
     * between bg2 and bg_vs_gift.
     */
    public static final int miniBgLoadingPageImageView = 2131296623;
    public static final int miniLine1 = 2131296624;
    public static final int miniLine2 = 2131296625;
    public static final int miniLine3 = 2131296626;
    public static final int miniOval1 = 2131296627;
    public static final int net_error_layout;
    public static final int net_error_layout_click_area = 2131296690;
    public static final int net_error_refresh_widget_btn = 2131296691;
    public static final int new_activity_cnt;
    public static final int nick_name;
    public static final int no_net_hint = 2131296695;
    public static final int no_role_hint = 2131296696;
    public static final int no_role_layout;
    public static final int normal_countdown_layout = 2131296700;
    public static final int normal_countdown_txt = 2131296701;
    public static final int online_friends_txt;
    public static final int online_layout;
    public static final int online_lv;
    public static final int online_status;
    public static final int open_game_tips;
    public static final int oval1 = 2131296717;
    /**
     * The page controls take 2131296719 to 2131296722 in the order down click area, down image, up
     * click area, up image, and all four are set in the static block.
     */
    public static final int page_down_click_area;
    public static final int page_down_img;
    public static final int page_up_click_area;
    public static final int page_up_img;
    public static final int perform_layout;
    /**
     * performance is also a name in StringRes, where it is 2131755234.
     */
    public static final int performance;
    public static final int performance_empty_layout;
    /**
     * This id is distinct from StringRes.permission_hint at 2131755235 and from
     * LayoutRes.widget_permission_hint at 2131493017.
     */
    public static final int permission_hint = 2131296731;
    public static final int pk_progress = 2131296734;
    public static final int pk_user_list = 2131296735;
    public static final int pk_userinfo_layout = 2131296736;
    public static final int placeholder_bg = 2131296737;
    public static final int red_name = 2131296768;
    public static final int red_val_txt = 2131296769;
    public static final int refresh_layout;
    public static final int refresh_layout_empty;
    /**
     * refresh_widget_btn at 2131296773 is the only inline constant in the run from refresh_layout
     * at 2131296771 to refresh_widget_img_empty at 2131296775; the others are blank finals.
     */
    public static final int refresh_widget_btn = 2131296773;
    public static final int refresh_widget_img;
    public static final int refresh_widget_img_empty;
    public static final int register_btn_disable_layout = 2131296777;
    /**
     * StringRes.register_vs shares this name with the value 2131755252.
     */
    public static final int register_vs = 2131296778;
    public static final int right_rank_layout;
    public static final int round_info_txt = 2131296796;
    public static final int season_countdown_layout;
    public static final int segment_layout = 2131296817;
    public static final int segment_name;
    public static final int selected_img = 2131296820;
    public static final int sign_in_game = 2131296831;
    public static final int sign_in_game_click_area;
    public static final int support_avatar_img = 2131296854;
    public static final int support_nick_txt = 2131296855;
    public static final int title_img = 2131296884;
    public static final int title_layout = 2131296885;
    public static final int today_no_performance;
    public static final int today_perform_layout = 2131296892;
    public static final int today_performance_title;
    public static final int vivo_pageable_widget;
    public static final int vs_4_info = 2131296947;
    public static final int vs_4_layout = 2131296948;
    public static final int vs_4_title = 2131296949;
    public static final int widget_commercial_content_layout;
    public static final int widget_content_layout;
    public static final int widget_loading_layout;
    public static final int widget_vs_layout = 2131296962;
    public static final int widget_vs_register = 2131296963;

    static {
        // Eighty-two assignments follow, one per blank final above and in the same order; leaving
        // any blank final unassigned is a compile error.
        battle_bg = 2131296340;
        battle_list_empty_layout = 2131296341;
        battle_list_item = 2131296342;
        battle_list_layout = 2131296343;
        battle_lv = 2131296344;
        bg = 2131296346;
        bg2 = 2131296347;
        big_segment_icon = 2131296350;
        commercial_bg = 2131296403;
        commercial_grid_layout = 2131296404;
        commercial_items_refresh_text = 2131296405;
        commercial_list_layout = 2131296406;
        commercial_title_divider = 2131296408;
        countdown_txt = 2131296422;
        cur_rating = 2131296424;
        debug_refresh_time = 2131296444;
        friend_header = 2131296482;
        gift_icon = 2131296485;
        goal_countdown_txt = 2131296488;
        img_intimacy = 2131296506;
        // The item slot groups are assigned here, except their price_icon fields, which keep
        // inline literals.
        item_1 = 2131296516;
        item_1_bought = 2131296517;
        item_1_img = 2131296518;
        item_1_price = 2131296519;
        item_1_price_layout = 2131296521;
        item_2 = 2131296522;
        item_2_bought = 2131296523;
        item_2_img = 2131296524;
        item_2_price = 2131296525;
        item_2_price_layout = 2131296527;
        item_3 = 2131296528;
        item_3_bought = 2131296529;
        item_3_img = 2131296530;
        item_3_price = 2131296531;
        item_3_price_layout = 2131296533;
        item_4 = 2131296534;
        item_4_bought = 2131296535;
        item_4_img = 2131296536;
        item_4_price = 2131296537;
        item_4_price_layout = 2131296539;
        item_large = 2131296540;
        item_segment_icon = 2131296541;
        item_small = 2131296542;
        kd_val = 2131296559;
        kda = 2131296560;
        kill_num_val = 2131296563;
        launch_game_layout = 2131296567;
        list_bg = 2131296588;
        list_empty_layout = 2131296589;
        list_empty_txt = 2131296590;
        match_mode = 2131296611;
        match_result = 2131296612;
        net_error_layout = 2131296689;
        new_activity_cnt = 2131296693;
        nick_name = 2131296694;
        no_role_layout = 2131296697;
        online_friends_txt = 2131296708;
        online_layout = 2131296709;
        online_lv = 2131296710;
        online_status = 2131296711;
        open_game_tips = 2131296713;
        page_down_click_area = 2131296719;
        page_down_img = 2131296720;
        page_up_click_area = 2131296721;
        page_up_img = 2131296722;
        perform_layout = 2131296728;
        performance = 2131296729;
        performance_empty_layout = 2131296730;
        refresh_layout = 2131296771;
        refresh_layout_empty = 2131296772;
        refresh_widget_img = 2131296774;
        refresh_widget_img_empty = 2131296775;
        right_rank_layout = 2131296791;
        season_countdown_layout = 2131296816;
        segment_name = 2131296818;
        sign_in_game_click_area = 2131296832;
        today_no_performance = 2131296891;
        today_performance_title = 2131296893;
        vivo_pageable_widget = 2131296946;
        widget_commercial_content_layout = 2131296959;
        widget_content_layout = 2131296960;
        // This is the last assignment; the three widget content and loading layout ids run from
        // 2131296959 to 2131296961, just below widget_vs_layout.
        widget_loading_layout = 2131296961;
    }
}
