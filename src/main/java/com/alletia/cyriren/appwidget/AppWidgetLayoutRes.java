/*
 * Holds the layout resource IDs for the widget's whole layouts and list item rows. Each number
 * must match the generated layout ID, and the view IDs in AppWidgetIdRes only resolve inside the
 * layouts that declare them.
 */
package com.alletia.cyriren.appwidget;

public final class AppWidgetLayoutRes {
  public static final int activity_pk_config = 0x7f0c0020;
  public static final int layout_widget_default_loading = 0x7f0c0040;
  public static final int layout_widget_friend_empty_view = 0x7f0c0041;
  public static final int layout_widget_loading_small = 0x7f0c0042;
  public static final int online_friend_item_large = 0x7f0c005f;
  public static final int online_friend_item_loading = 0x7f0c0060;
  public static final int online_friend_item_small = 0x7f0c0061;
  public static final int support_list_item = 0x7f0c006d;
  public static final int widget_empty_refresh_anim_layout = 0x7f0c0075;
  public static final int widget_layout_friend_large = 0x7f0c0077;
  public static final int widget_layout_friend_large_content = 0x7f0c0078;
  public static final int widget_layout_friend_small = 0x7f0c0079;
  /**
   * This field sits after the 0x0079 entry even though its value is 0x0076. Field order has no
   * effect in Java, but anyone scanning this list for a free or repeated number has to check the
   * whole list, not just the neighbors.
   */
  public static final int widget_layout_friend_info_small_content = 0x7f0c0076;
  public static final int widget_layout_vs_content = 0x7f0c007a;
  public static final int widget_layout_vs_content_normal = 0x7f0c007b;
  public static final int widget_layout_vs_content_register = 0x7f0c007c;
  public static final int widget_layout_vs_large = 0x7f0c007d;
  public static final int widget_net_error_layout_large = 0x7f0c007e;
  public static final int widget_net_error_layout_small = 0x7f0c007f;
  public static final int widget_no_role_layout_large = 0x7f0c0080;
  public static final int widget_no_role_layout_small = 0x7f0c0081;
  /**
   * AppWidgetIdRes has a field with this same name but a different value. Inflating a layout needs
   * this constant, not the view ID.
   */
  public static final int widget_permission_hint = 0x7f0c0082;
  public static final int widget_refresh_anim_layout = 0x7f0c0083;
}
