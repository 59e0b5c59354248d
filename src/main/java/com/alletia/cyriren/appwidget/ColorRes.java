/*
 * Gives each color resource of the widget module a named int id, so code passes a field such as
 * ColorRes.white wherever a color id is expected. Fields with a literal initializer are
 * compile-time constants that javac copies into every class that uses them. The eight left blank
 * are assigned once in the static block, so they are read at run time, which first initializes
 * this class, and they cannot be used as switch case labels. Values rise with the alphabetical
 * order of the names.
 */
package com.alletia.cyriren.appwidget;

/** Color resource ids of the widget module. */
public final class ColorRes {
    public static final int battle_main_txt_color = 2131099693;
    /**
     * Blank final: Java requires the static block to assign it exactly once, so adding an
     * initializer here as well, or a second assignment below, fails to compile.
     */
    public static final int battle_no_performance;
    public static final int battle_performance_avg_color = 2131099695;
    public static final int battle_performance_title;
    public static final int battle_segment_color = 2131099697;
    public static final int battle_title_gray = 2131099698;
    public static final int btn_bg_color = 2131099713;
    public static final int btn_txt_color = 2131099716;
    public static final int color_card_grey = 2131099735;
    public static final int color_card_inner = 2131099736;
    public static final int color_entrance_bg = 2131099737;
    public static final int color_place_holder = 2131099738;
    public static final int countdown_txt_color = 2131099752;
    public static final int cur_battle_add_score = 2131099753;
    public static final int cur_battle_minus_score = 2131099754;
    public static final int error_hint_text_color = 2131099763;
    public static final int error_large_cover_bg = 2131099764;
    public static final int friend_name_txt_color_black;
    public static final int gaming_status_icon_color;
    public static final int gaming_status_txt_color = 2131099769;
    public static final int large_widget_offline_status_color = 2131099773;
    public static final int list_bg = 2131099774;
    public static final int loading_card_inner_bg = 2131099776;
    public static final int match_result_failed = 2131099778;
    public static final int match_result_suc;
    public static final int offline_status_icon_color;
    public static final int online_status_icon_color = 2131099826;
    public static final int online_status_txt_color;
    public static final int reward_color = 2131099841;
    public static final int reward_status_color = 2131099842;
    public static final int small_widget_offline_color;
    public static final int white = 2131099867;
    public static final int widget_activity_txt = 2131099868;
    public static final int widget_main_color = 2131099869;
    public static final int widget_retry_btn_bg = 2131099870;
    public static final int widget_retry_btn_txt = 2131099871;

    static {
        // Each assigned value falls between its alphabetical neighbours: battle_no_performance
        // gets 2131099694, one above battle_main_txt_color at 2131099693 and one below
        // battle_performance_avg_color at 2131099695.
        battle_no_performance = 2131099694;
        battle_performance_title = 2131099696;
        friend_name_txt_color_black = 2131099767;
        gaming_status_icon_color = 2131099768;
        match_result_suc = 2131099779;
        offline_status_icon_color = 2131099825;
        online_status_txt_color = 2131099827;
        small_widget_offline_color = 2131099850;
    }
}
