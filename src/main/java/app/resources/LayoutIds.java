package app.resources;

/**
 * Contains integer identifiers of layout resources.
 */
public final class LayoutIds
{
    /**
     * Represents the layout {@code custom_dialog} with identifier {@code 2131492913}.
     */
    public static final int custom_dialog = 0x7F0C0031;

    /**
     * Represents the layout {@code notification_action} with identifier {@code 2131492944}.
     */
    public static final int notification_action = 0x7F0C0050;

    /**
     * Represents the layout {@code abc_action_bar_up_container} with identifier {@code 2131492865}.
     */
    public static final int abc_action_bar_up_container = 0x7F0C0001;

    /**
     * Represents the layout {@code abc_action_mode_bar} with identifier {@code 2131492868}.
     */
    public static final int abc_action_mode_bar = 0x7F0C0004;

    /**
     * Represents the layout {@code abc_activity_chooser_view} with identifier {@code 2131492870}.
     */
    public static final int abc_activity_chooser_view = 0x7F0C0006;

    /**
     * Represents the layout {@code abc_activity_chooser_view_list_item} with identifier {@code 2131492871}.
     */
    public static final int abc_activity_chooser_view_list_item = 0x7F0C0007;

    /**
     * Represents the layout {@code abc_alert_dialog_button_bar_material} with identifier {@code 2131492872}.
     */
    public static final int abc_alert_dialog_button_bar_material = 0x7F0C0008;

    /**
     * Represents the layout {@code abc_alert_dialog_material} with identifier {@code 2131492873}.
     */
    public static final int abc_alert_dialog_material = 0x7F0C0009;

    /**
     * Represents the layout {@code abc_alert_dialog_title_material} with identifier {@code 2131492874}.
     */
    public static final int abc_alert_dialog_title_material = 0x7F0C000A;

    /**
     * Represents the layout {@code abc_dialog_title_material} with identifier {@code 2131492876}.
     */
    public static final int abc_dialog_title_material = 0x7F0C000C;

    /**
     * Represents the layout {@code abc_expanded_menu_layout} with identifier {@code 2131492877}.
     */
    public static final int abc_expanded_menu_layout = 0x7F0C000D;

    /**
     * Represents the layout {@code abc_list_menu_item_checkbox} with identifier {@code 2131492878}.
     */
    public static final int abc_list_menu_item_checkbox = 0x7F0C000E;

    /**
     * Represents the layout {@code abc_list_menu_item_icon} with identifier {@code 2131492879}.
     */
    public static final int abc_list_menu_item_icon = 0x7F0C000F;

    /**
     * Represents the layout {@code abc_list_menu_item_layout} with identifier {@code 2131492880}.
     */
    public static final int abc_list_menu_item_layout = 0x7F0C0010;

    /**
     * Represents the layout {@code abc_list_menu_item_radio} with identifier {@code 2131492881}.
     */
    public static final int abc_list_menu_item_radio = 0x7F0C0011;

    /**
     * Represents the layout {@code abc_popup_menu_header_item_layout} with identifier {@code 2131492882}.
     */
    public static final int abc_popup_menu_header_item_layout = 0x7F0C0012;

    /**
     * Represents the layout {@code abc_screen_content_include} with identifier {@code 2131492884}.
     */
    public static final int abc_screen_content_include = 0x7F0C0014;

    /**
     * Represents the layout {@code abc_screen_simple} with identifier {@code 2131492885}.
     */
    public static final int abc_screen_simple = 0x7F0C0015;

    /**
     * Represents the layout {@code abc_screen_simple_overlay_action_mode} with identifier {@code 2131492886}.
     */
    public static final int abc_screen_simple_overlay_action_mode = 0x7F0C0016;

    /**
     * Represents the layout {@code abc_screen_toolbar} with identifier {@code 2131492887}.
     */
    public static final int abc_screen_toolbar = 0x7F0C0017;

    /**
     * Represents the layout {@code abc_search_dropdown_item_icons_2line} with identifier {@code 2131492888}.
     */
    public static final int abc_search_dropdown_item_icons_2line = 0x7F0C0018;

    /**
     * Represents the layout {@code abc_search_view} with identifier {@code 2131492889}.
     */
    public static final int abc_search_view = 0x7F0C0019;

    /**
     * Represents the layout {@code abc_select_dialog_material} with identifier {@code 2131492890}.
     */
    public static final int abc_select_dialog_material = 0x7F0C001A;

    /**
     * Represents the layout {@code notification_template_custom_big} with identifier {@code 2131492952}.
     */
    public static final int notification_template_custom_big = 0x7F0C0058;

    /**
     * Represents the layout {@code notification_template_icon_group} with identifier {@code 2131492953}.
     */
    public static final int notification_template_icon_group = 0x7F0C0059;

    /**
     * Represents the layout {@code notification_action_tombstone} with identifier {@code 2131492945}.
     */
    public static final int notification_action_tombstone = 0x7F0C0051;

    /**
     * Represents the layout {@code notification_template_part_chronometer} with identifier {@code 2131492957}.
     */
    public static final int notification_template_part_chronometer = 0x7F0C005D;

    /**
     * Represents the layout {@code support_simple_spinner_dropdown_item} with identifier {@code 2131492974}.
     */
    public static final int support_simple_spinner_dropdown_item = 0x7F0C006E;

    /**
     * Represents the layout {@code notification_template_part_time} with identifier {@code 2131492958}.
     */
    public static final int notification_template_part_time = 0x7F0C005E;

    /**
     * Represents the layout {@code abc_tooltip} with identifier {@code 2131492891}.
     */
    public static final int abc_tooltip = 0x7F0C001B;

    /**
     * Represents the layout {@code select_dialog_item_material} with identifier {@code 2131492969}.
     */
    public static final int select_dialog_item_material = 0x7F0C0069;

    /**
     * Represents the layout {@code select_dialog_singlechoice_material} with identifier {@code 2131492971}.
     */
    public static final int select_dialog_singlechoice_material = 0x7F0C006B;

    /**
     * Represents the layout {@code select_dialog_multichoice_material} with identifier {@code 2131492970}.
     */
    public static final int select_dialog_multichoice_material = 0x7F0C006A;

    /**
     * Represents the layout {@code abc_action_menu_layout} with identifier {@code 2131492867}.
     */
    public static final int abc_action_menu_layout = 0x7F0C0003;

    /**
     * Represents the layout {@code abc_cascading_menu_item_layout} with identifier {@code 2131492875}.
     */
    public static final int abc_cascading_menu_item_layout = 0x7F0C000B;

    /**
     * Represents the layout {@code abc_action_mode_close_item_material} with identifier {@code 2131492869}.
     */
    public static final int abc_action_mode_close_item_material = 0x7F0C0005;

    /**
     * Represents the layout {@code abc_action_bar_title_item} with identifier {@code 2131492864}.
     */
    public static final int abc_action_bar_title_item = 0x7F0C0000;

    /**
     * Represents the layout {@code abc_popup_menu_item_layout} with identifier {@code 2131492883}.
     */
    public static final int abc_popup_menu_item_layout = 0x7F0C0013;

    /**
     * Represents the layout {@code abc_action_menu_item_layout} with identifier {@code 2131492866}.
     */
    public static final int abc_action_menu_item_layout = 0x7F0C0002;
}
