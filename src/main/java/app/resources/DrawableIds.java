package app.resources;

/**
 * Contains integer identifiers of drawable resources.
 */
public final class DrawableIds
{
    /**
     * Represents the drawable {@code abc_vector_test} with identifier {@code 2131230800}.
     */
    public static final int abc_vector_test = 0x7F080050;

    /**
     * Represents the drawable {@code btn_checkbox_checked_mtrl} with identifier {@code 2131230844}.
     */
    public static final int btn_checkbox_checked_mtrl = 0x7F08007C;

    /**
     * Represents the drawable {@code btn_checkbox_unchecked_mtrl} with identifier {@code 2131230846}.
     */
    public static final int btn_checkbox_unchecked_mtrl = 0x7F08007E;

    /**
     * Represents the drawable {@code btn_radio_off_mtrl} with identifier {@code 2131230848}.
     */
    public static final int btn_radio_off_mtrl = 0x7F080080;

    /**
     * Represents the drawable {@code btn_radio_on_mtrl} with identifier {@code 2131230850}.
     */
    public static final int btn_radio_on_mtrl = 0x7F080082;

    /**
     * Represents the drawable {@code abc_ab_share_pack_mtrl_alpha} with identifier {@code 2131230722}.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7F080002;

    /**
     * Represents the drawable {@code abc_cab_background_top_mtrl_alpha} with identifier {@code 2131230739}.
     */
    public static final int abc_cab_background_top_mtrl_alpha = 0x7F080013;

    /**
     * Represents the drawable {@code abc_ic_commit_search_api_mtrl_alpha} with identifier {@code 2131230746}.
     */
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7F08001A;

    /**
     * Represents the drawable {@code abc_ic_menu_copy_mtrl_am_alpha} with identifier {@code 2131230748}.
     */
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7F08001C;

    /**
     * Represents the drawable {@code abc_ic_menu_cut_mtrl_alpha} with identifier {@code 2131230749}.
     */
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7F08001D;

    /**
     * Represents the drawable {@code abc_ic_menu_paste_mtrl_am_alpha} with identifier {@code 2131230751}.
     */
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7F08001F;

    /**
     * Represents the drawable {@code abc_ic_menu_selectall_mtrl_alpha} with identifier {@code 2131230752}.
     */
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7F080020;

    /**
     * Represents the drawable {@code abc_ic_menu_share_mtrl_alpha} with identifier {@code 2131230753}.
     */
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7F080021;

    /**
     * Represents the drawable {@code abc_list_divider_mtrl_alpha} with identifier {@code 2131230759}.
     */
    public static final int abc_list_divider_mtrl_alpha = 0x7F080027;

    /**
     * Represents the drawable {@code abc_menu_hardkey_panel_mtrl_mult} with identifier {@code 2131230770}.
     */
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7F080032;

    /**
     * Represents the drawable {@code abc_popup_background_mtrl_mult} with identifier {@code 2131230771}.
     */
    public static final int abc_popup_background_mtrl_mult = 0x7F080033;

    /**
     * Represents the drawable {@code abc_ratingbar_indicator_material} with identifier {@code 2131230772}.
     */
    public static final int abc_ratingbar_indicator_material = 0x7F080034;

    /**
     * Represents the drawable {@code abc_ratingbar_material} with identifier {@code 2131230773}.
     */
    public static final int abc_ratingbar_material = 0x7F080035;

    /**
     * Represents the drawable {@code abc_ratingbar_small_material} with identifier {@code 2131230774}.
     */
    public static final int abc_ratingbar_small_material = 0x7F080036;

    /**
     * Represents the drawable {@code abc_spinner_mtrl_am_alpha} with identifier {@code 2131230783}.
     */
    public static final int abc_spinner_mtrl_am_alpha = 0x7F08003F;

    /**
     * Represents the drawable {@code abc_switch_track_mtrl_alpha} with identifier {@code 2131230788}.
     */
    public static final int abc_switch_track_mtrl_alpha = 0x7F080044;

    /**
     * Represents the drawable {@code abc_textfield_activated_mtrl_alpha} with identifier {@code 2131230795}.
     */
    public static final int abc_textfield_activated_mtrl_alpha = 0x7F08004B;

    /**
     * Represents the drawable {@code abc_textfield_default_mtrl_alpha} with identifier {@code 2131230796}.
     */
    public static final int abc_textfield_default_mtrl_alpha = 0x7F08004C;

    /**
     * Represents the drawable {@code abc_textfield_search_activated_mtrl_alpha} with identifier {@code 2131230797}.
     */
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7F08004D;

    /**
     * Represents the drawable {@code abc_textfield_search_default_mtrl_alpha} with identifier {@code 2131230798}.
     */
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7F08004E;

    /**
     * Represents the drawable {@code abc_btn_borderless_material} with identifier {@code 2131230724}.
     */
    public static final int abc_btn_borderless_material = 0x7F080004;

    /**
     * Represents the drawable {@code abc_btn_check_material} with identifier {@code 2131230725}.
     */
    public static final int abc_btn_check_material = 0x7F080005;

    /**
     * Represents the drawable {@code abc_btn_check_material_anim} with identifier {@code 2131230726}.
     */
    public static final int abc_btn_check_material_anim = 0x7F080006;

    /**
     * Represents the drawable {@code abc_btn_colored_material} with identifier {@code 2131230729}.
     */
    public static final int abc_btn_colored_material = 0x7F080009;

    /**
     * Represents the drawable {@code abc_btn_default_mtrl_shape} with identifier {@code 2131230730}.
     */
    public static final int abc_btn_default_mtrl_shape = 0x7F08000A;

    /**
     * Represents the drawable {@code abc_btn_radio_material} with identifier {@code 2131230731}.
     */
    public static final int abc_btn_radio_material = 0x7F08000B;

    /**
     * Represents the drawable {@code abc_btn_radio_material_anim} with identifier {@code 2131230732}.
     */
    public static final int abc_btn_radio_material_anim = 0x7F08000C;

    /**
     * Represents the drawable {@code abc_cab_background_internal_bg} with identifier {@code 2131230737}.
     */
    public static final int abc_cab_background_internal_bg = 0x7F080011;

    /**
     * Represents the drawable {@code abc_dialog_material_background} with identifier {@code 2131230741}.
     */
    public static final int abc_dialog_material_background = 0x7F080015;

    /**
     * Represents the drawable {@code abc_edit_text_material} with identifier {@code 2131230742}.
     */
    public static final int abc_edit_text_material = 0x7F080016;

    /**
     * Represents the drawable {@code abc_ic_ab_back_material} with identifier {@code 2131230743}.
     */
    public static final int abc_ic_ab_back_material = 0x7F080017;

    /**
     * Represents the drawable {@code abc_ic_clear_material} with identifier {@code 2131230745}.
     */
    public static final int abc_ic_clear_material = 0x7F080019;

    /**
     * Represents the drawable {@code abc_ic_go_search_api_material} with identifier {@code 2131230747}.
     */
    public static final int abc_ic_go_search_api_material = 0x7F08001B;

    /**
     * Represents the drawable {@code abc_ic_menu_overflow_material} with identifier {@code 2131230750}.
     */
    public static final int abc_ic_menu_overflow_material = 0x7F08001E;

    /**
     * Represents the drawable {@code abc_ic_search_api_material} with identifier {@code 2131230754}.
     */
    public static final int abc_ic_search_api_material = 0x7F080022;

    /**
     * Represents the drawable {@code abc_ic_voice_search_api_material} with identifier {@code 2131230755}.
     */
    public static final int abc_ic_voice_search_api_material = 0x7F080023;

    /**
     * Represents the drawable {@code abc_item_background_holo_dark} with identifier {@code 2131230756}.
     */
    public static final int abc_item_background_holo_dark = 0x7F080024;

    /**
     * Represents the drawable {@code abc_item_background_holo_light} with identifier {@code 2131230757}.
     */
    public static final int abc_item_background_holo_light = 0x7F080025;

    /**
     * Represents the drawable {@code abc_list_divider_material} with identifier {@code 2131230758}.
     */
    public static final int abc_list_divider_material = 0x7F080026;

    /**
     * Represents the drawable {@code abc_list_focused_holo} with identifier {@code 2131230760}.
     */
    public static final int abc_list_focused_holo = 0x7F080028;

    /**
     * Represents the drawable {@code abc_list_longpressed_holo} with identifier {@code 2131230761}.
     */
    public static final int abc_list_longpressed_holo = 0x7F080029;

    /**
     * Represents the drawable {@code abc_list_pressed_holo_dark} with identifier {@code 2131230762}.
     */
    public static final int abc_list_pressed_holo_dark = 0x7F08002A;

    /**
     * Represents the drawable {@code abc_list_pressed_holo_light} with identifier {@code 2131230763}.
     */
    public static final int abc_list_pressed_holo_light = 0x7F08002B;

    /**
     * Represents the drawable {@code abc_list_selector_background_transition_holo_dark} with identifier {@code 2131230764}.
     */
    public static final int abc_list_selector_background_transition_holo_dark = 0x7F08002C;

    /**
     * Represents the drawable {@code abc_list_selector_background_transition_holo_light} with identifier {@code 2131230765}.
     */
    public static final int abc_list_selector_background_transition_holo_light = 0x7F08002D;

    /**
     * Represents the drawable {@code abc_list_selector_disabled_holo_dark} with identifier {@code 2131230766}.
     */
    public static final int abc_list_selector_disabled_holo_dark = 0x7F08002E;

    /**
     * Represents the drawable {@code abc_list_selector_disabled_holo_light} with identifier {@code 2131230767}.
     */
    public static final int abc_list_selector_disabled_holo_light = 0x7F08002F;

    /**
     * Represents the drawable {@code abc_list_selector_holo_dark} with identifier {@code 2131230768}.
     */
    public static final int abc_list_selector_holo_dark = 0x7F080030;

    /**
     * Represents the drawable {@code abc_list_selector_holo_light} with identifier {@code 2131230769}.
     */
    public static final int abc_list_selector_holo_light = 0x7F080031;

    /**
     * Represents the drawable {@code abc_seekbar_thumb_material} with identifier {@code 2131230780}.
     */
    public static final int abc_seekbar_thumb_material = 0x7F08003C;

    /**
     * Represents the drawable {@code abc_seekbar_tick_mark_material} with identifier {@code 2131230781}.
     */
    public static final int abc_seekbar_tick_mark_material = 0x7F08003D;

    /**
     * Represents the drawable {@code abc_seekbar_track_material} with identifier {@code 2131230782}.
     */
    public static final int abc_seekbar_track_material = 0x7F08003E;

    /**
     * Represents the drawable {@code abc_spinner_textfield_background_material} with identifier {@code 2131230784}.
     */
    public static final int abc_spinner_textfield_background_material = 0x7F080040;

    /**
     * Represents the drawable {@code abc_star_black_48dp} with identifier {@code 2131230785}.
     */
    public static final int abc_star_black_48dp = 0x7F080041;

    /**
     * Represents the drawable {@code abc_star_half_black_48dp} with identifier {@code 2131230786}.
     */
    public static final int abc_star_half_black_48dp = 0x7F080042;

    /**
     * Represents the drawable {@code abc_switch_thumb_material} with identifier {@code 2131230787}.
     */
    public static final int abc_switch_thumb_material = 0x7F080043;

    /**
     * Represents the drawable {@code abc_tab_indicator_material} with identifier {@code 2131230789}.
     */
    public static final int abc_tab_indicator_material = 0x7F080045;

    /**
     * Represents the drawable {@code abc_text_cursor_material} with identifier {@code 2131230791}.
     */
    public static final int abc_text_cursor_material = 0x7F080047;

    /**
     * Represents the drawable {@code abc_text_select_handle_left_mtrl} with identifier {@code 2131230792}.
     */
    public static final int abc_text_select_handle_left_mtrl = 0x7F080048;

    /**
     * Represents the drawable {@code abc_text_select_handle_middle_mtrl} with identifier {@code 2131230793}.
     */
    public static final int abc_text_select_handle_middle_mtrl = 0x7F080049;

    /**
     * Represents the drawable {@code abc_text_select_handle_right_mtrl} with identifier {@code 2131230794}.
     */
    public static final int abc_text_select_handle_right_mtrl = 0x7F08004A;

    /**
     * Represents the drawable {@code abc_textfield_search_material} with identifier {@code 2131230799}.
     */
    public static final int abc_textfield_search_material = 0x7F08004F;

    /**
     * Represents the drawable {@code abc_action_bar_item_background_material} with identifier {@code 2131230723}.
     */
    public static final int abc_action_bar_item_background_material = 0x7F080003;

    /**
     * Represents the drawable {@code abc_btn_check_to_on_mtrl_000} with identifier {@code 2131230727}.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7F080007;

    /**
     * Represents the drawable {@code abc_btn_check_to_on_mtrl_015} with identifier {@code 2131230728}.
     */
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7F080008;

    /**
     * Represents the drawable {@code abc_btn_radio_to_on_mtrl_000} with identifier {@code 2131230733}.
     */
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7F08000D;

    /**
     * Represents the drawable {@code abc_btn_radio_to_on_mtrl_015} with identifier {@code 2131230734}.
     */
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7F08000E;

    /**
     * Represents the drawable {@code abc_btn_switch_to_on_mtrl_00001} with identifier {@code 2131230735}.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7F08000F;

    /**
     * Represents the drawable {@code abc_btn_switch_to_on_mtrl_00012} with identifier {@code 2131230736}.
     */
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7F080010;

    /**
     * Represents the drawable {@code abc_cab_background_top_material} with identifier {@code 2131230738}.
     */
    public static final int abc_cab_background_top_material = 0x7F080012;

    /**
     * Represents the drawable {@code abc_control_background_material} with identifier {@code 2131230740}.
     */
    public static final int abc_control_background_material = 0x7F080014;

    /**
     * Represents the drawable {@code abc_ic_arrow_drop_right_black_24dp} with identifier {@code 2131230744}.
     */
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7F080018;

    /**
     * Represents the drawable {@code abc_scrubber_control_off_mtrl_alpha} with identifier {@code 2131230775}.
     */
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7F080037;

    /**
     * Represents the drawable {@code abc_scrubber_control_to_pressed_mtrl_000} with identifier {@code 2131230776}.
     */
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7F080038;

    /**
     * Represents the drawable {@code abc_scrubber_control_to_pressed_mtrl_005} with identifier {@code 2131230777}.
     */
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7F080039;

    /**
     * Represents the drawable {@code abc_scrubber_primary_mtrl_alpha} with identifier {@code 2131230778}.
     */
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7F08003A;

    /**
     * Represents the drawable {@code abc_scrubber_track_mtrl_alpha} with identifier {@code 2131230779}.
     */
    public static final int abc_scrubber_track_mtrl_alpha = 0x7F08003B;

    /**
     * Represents the drawable {@code abc_tab_indicator_mtrl_alpha} with identifier {@code 2131230790}.
     */
    public static final int abc_tab_indicator_mtrl_alpha = 0x7F080046;

    /**
     * Represents the drawable {@code btn_checkbox_checked_to_unchecked_mtrl_animation} with identifier {@code 2131230845}.
     */
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7F08007D;

    /**
     * Represents the drawable {@code btn_checkbox_unchecked_to_checked_mtrl_animation} with identifier {@code 2131230847}.
     */
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7F08007F;

    /**
     * Represents the drawable {@code btn_radio_off_to_on_mtrl_animation} with identifier {@code 2131230849}.
     */
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7F080081;

    /**
     * Represents the drawable {@code btn_radio_on_to_off_mtrl_animation} with identifier {@code 2131230851}.
     */
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7F080083;

    /**
     * Represents the drawable {@code notification_action_background} with identifier {@code 2131230996}.
     */
    public static final int notification_action_background = 0x7F080114;

    /**
     * Represents the drawable {@code notification_bg} with identifier {@code 2131230997}.
     */
    public static final int notification_bg = 0x7F080115;

    /**
     * Represents the drawable {@code notification_bg_low} with identifier {@code 2131230998}.
     */
    public static final int notification_bg_low = 0x7F080116;

    /**
     * Represents the drawable {@code notification_bg_low_normal} with identifier {@code 2131230999}.
     */
    public static final int notification_bg_low_normal = 0x7F080117;

    /**
     * Represents the drawable {@code notification_bg_low_pressed} with identifier {@code 2131231000}.
     */
    public static final int notification_bg_low_pressed = 0x7F080118;

    /**
     * Represents the drawable {@code notification_bg_normal} with identifier {@code 2131231001}.
     */
    public static final int notification_bg_normal = 0x7F080119;

    /**
     * Represents the drawable {@code notification_bg_normal_pressed} with identifier {@code 2131231002}.
     */
    public static final int notification_bg_normal_pressed = 0x7F08011A;

    /**
     * Represents the drawable {@code notification_icon_background} with identifier {@code 2131231004}.
     */
    public static final int notification_icon_background = 0x7F08011C;

    /**
     * Represents the drawable {@code notification_template_icon_bg} with identifier {@code 2131231005}.
     */
    public static final int notification_template_icon_bg = 0x7F08011D;

    /**
     * Represents the drawable {@code notification_template_icon_low_bg} with identifier {@code 2131231006}.
     */
    public static final int notification_template_icon_low_bg = 0x7F08011E;

    /**
     * Represents the drawable {@code notification_tile_bg} with identifier {@code 2131231007}.
     */
    public static final int notification_tile_bg = 0x7F08011F;

    /**
     * Represents the drawable {@code notify_panel_notification_icon_bg} with identifier {@code 2131231008}.
     */
    public static final int notify_panel_notification_icon_bg = 0x7F080120;

    /**
     * Represents the drawable {@code tooltip_frame_dark} with identifier {@code 2131231039}.
     */
    public static final int tooltip_frame_dark = 0x7F08013F;

    /**
     * Represents the drawable {@code tooltip_frame_light} with identifier {@code 2131231040}.
     */
    public static final int tooltip_frame_light = 0x7F080140;
}
