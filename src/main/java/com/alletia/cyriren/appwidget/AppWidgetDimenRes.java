/*
 * Holds dimension resource IDs as int constants, for code that looks a dimension up by number
 * rather than by name.
 */
package com.alletia.cyriren.appwidget;

public final class AppWidgetDimenRes {
  public static final int friend_head_size = 0x7f0700d4;
  public static final int friend_title_text_size = 0x7f0700d5;
  public static final int large_widget_height = 0x7f0700e2;
  public static final int large_widget_width = 0x7f0700e3;
  public static final int list_corner_radius = 0x7f0700e4;
  public static final int list_margin = 0x7f0700e5;
  public static final int list_padding = 0x7f0700e6;
  /**
   * The index jumps here from 0x00e6 to 0x0156, so these IDs are not contiguous and none can be
   * worked out from another by adding an offset.
   */
  public static final int online_status_icon_size = 0x7f070156;
  public static final int vs_user_header_radius = 0x7f070172;
  public static final int widget_empty_width = 0x7f070173;
  public static final int widget_error_btn_margin_top = 0x7f070174;
  public static final int widget_error_hint_txt = 0x7f070175;
  public static final int widget_error_img_margin_top = 0x7f070176;
  public static final int widget_error_width = 0x7f070177;
}
