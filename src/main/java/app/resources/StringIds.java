package app.resources;

/**
 * Contains integer identifiers of string resources.
 */
public final class StringIds
{
    /**
     * Represents the string {@code abc_action_bar_up_description} with identifier {@code 2131755022}.
     */
    public static final int abc_action_bar_up_description = 0x7F10000E;

    /**
     * Represents the string {@code status_bar_notification_info_overflow} with identifier {@code 2131755275}.
     */
    public static final int status_bar_notification_info_overflow = 0x7F10010B;

    /**
     * Represents the string {@code abc_searchview_description_search} with identifier {@code 2131755042}.
     */
    public static final int abc_searchview_description_search = 0x7F100022;

    /**
     * Represents the string {@code abc_prepend_shortcut_label} with identifier {@code 2131755038}.
     */
    public static final int abc_prepend_shortcut_label = 0x7F10001E;

    /**
     * Represents the string {@code abc_menu_alt_shortcut_label} with identifier {@code 2131755029}.
     */
    public static final int abc_menu_alt_shortcut_label = 0x7F100015;

    /**
     * Represents the string {@code abc_menu_space_shortcut_label} with identifier {@code 2131755036}.
     */
    public static final int abc_menu_space_shortcut_label = 0x7F10001C;

    /**
     * Represents the string {@code abc_menu_delete_shortcut_label} with identifier {@code 2131755031}.
     */
    public static final int abc_menu_delete_shortcut_label = 0x7F100017;

    /**
     * Represents the string {@code abc_action_bar_home_description} with identifier {@code 2131755021}.
     */
    public static final int abc_action_bar_home_description = 0x7F10000D;

    /**
     * Represents the string {@code abc_menu_shift_shortcut_label} with identifier {@code 2131755035}.
     */
    public static final int abc_menu_shift_shortcut_label = 0x7F10001B;

    /**
     * Represents the string {@code abc_menu_meta_shortcut_label} with identifier {@code 2131755034}.
     */
    public static final int abc_menu_meta_shortcut_label = 0x7F10001A;

    /**
     * Represents the string {@code abc_menu_function_shortcut_label} with identifier {@code 2131755033}.
     */
    public static final int abc_menu_function_shortcut_label = 0x7F100019;

    /**
     * Represents the string {@code abc_searchview_description_submit} with identifier {@code 2131755043}.
     */
    public static final int abc_searchview_description_submit = 0x7F100023;

    /**
     * Represents the string {@code abc_searchview_description_voice} with identifier {@code 2131755044}.
     */
    public static final int abc_searchview_description_voice = 0x7F100024;

    /**
     * Represents the string {@code abc_action_mode_done} with identifier {@code 2131755024}.
     */
    public static final int abc_action_mode_done = 0x7F100010;

    /**
     * Represents the string {@code abc_menu_sym_shortcut_label} with identifier {@code 2131755037}.
     */
    public static final int abc_menu_sym_shortcut_label = 0x7F10001D;

    /**
     * Represents the string {@code abc_searchview_description_clear} with identifier {@code 2131755040}.
     */
    public static final int abc_searchview_description_clear = 0x7F100020;

    /**
     * Represents the string {@code abc_activity_chooser_view_see_all} with identifier {@code 2131755025}.
     */
    public static final int abc_activity_chooser_view_see_all = 0x7F100011;

    /**
     * Represents the string {@code abc_menu_ctrl_shortcut_label} with identifier {@code 2131755030}.
     */
    public static final int abc_menu_ctrl_shortcut_label = 0x7F100016;

    /**
     * Represents the string {@code search_menu_title} with identifier {@code 2131755241}.
     */
    public static final int search_menu_title = 0x7F1000E9;

    /**
     * Represents the string {@code abc_shareactionprovider_share_with_application} with identifier {@code 2131755046}.
     */
    public static final int abc_shareactionprovider_share_with_application = 0x7F100026;

    /**
     * Represents the string {@code abc_searchview_description_query} with identifier {@code 2131755041}.
     */
    public static final int abc_searchview_description_query = 0x7F100021;

    /**
     * Represents the string {@code abc_activitychooserview_choose_application} with identifier {@code 2131755026}.
     */
    public static final int abc_activitychooserview_choose_application = 0x7F100012;

    /**
     * Represents the string {@code abc_capital_on} with identifier {@code 2131755028}.
     */
    public static final int abc_capital_on = 0x7F100014;

    /**
     * Represents the string {@code abc_toolbar_collapse_description} with identifier {@code 2131755047}.
     */
    public static final int abc_toolbar_collapse_description = 0x7F100027;

    /**
     * Represents the string {@code abc_capital_off} with identifier {@code 2131755027}.
     */
    public static final int abc_capital_off = 0x7F100013;

    /**
     * Represents the string {@code abc_shareactionprovider_share_with} with identifier {@code 2131755045}.
     */
    public static final int abc_shareactionprovider_share_with = 0x7F100025;

    /**
     * Represents the string {@code abc_action_menu_overflow_description} with identifier {@code 2131755023}.
     */
    public static final int abc_action_menu_overflow_description = 0x7F10000F;

    /**
     * Represents the string {@code abc_search_hint} with identifier {@code 2131755039}.
     */
    public static final int abc_search_hint = 0x7F10001F;

    /**
     * Represents the string {@code abc_menu_enter_shortcut_label} with identifier {@code 2131755032}.
     */
    public static final int abc_menu_enter_shortcut_label = 0x7F100018;
}
