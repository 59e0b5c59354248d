/*
 * Holds the Android color resource IDs that the widget code passes wherever a resource ID is
 * expected. Nothing here loads or computes a color, and each number has to equal the ID that the
 * packaged resource table gives that name.
 */
package com.alletia.cyriren.appwidget;

/**
 * Each field is a static final int with a literal initializer, so javac copies the number into
 * every class that reads it. After a value changes here, those callers must be recompiled or they
 * keep using the old number.
 */
public final class AppWidgetColorRes {
  public static final int btn_bg_color = 0x7f06003b;
  public static final int btn_txt_color = 0x7f06003e;
  public static final int color_card_grey = 0x7f06004e;
  public static final int color_card_inner = 0x7f06004f;
  public static final int color_entrance_bg = 0x7f060050;
  public static final int color_place_holder = 0x7f060051;
  public static final int error_hint_text_color = 0x7f060063;
  public static final int error_large_cover_bg = 0x7f060064;
  public static final int friend_name_txt_color_black = 0x7f060067;
  public static final int gaming_status_icon_color = 0x7f060068;
  public static final int gaming_status_txt_color = 0x7f060069;
  public static final int large_widget_offline_status_color = 0x7f06006d;
  public static final int list_bg = 0x7f06006e;
  public static final int loading_card_inner_bg = 0x7f060070;
  public static final int offline_status_icon_color = 0x7f06009f;
  public static final int online_status_icon_color = 0x7f0600a0;
  public static final int online_status_txt_color = 0x7f0600a1;
  public static final int reward_color = 0x7f0600af;
  public static final int reward_status_color = 0x7f0600b0;
  public static final int small_widget_offline_color = 0x7f0600b8;
  public static final int white = 0x7f0600c7;
  public static final int widget_activity_txt = 0x7f0600c8;
  public static final int widget_main_color = 0x7f0600c9;
  public static final int widget_retry_btn_bg = 0x7f0600ca;
  public static final int widget_retry_btn_txt = 0x7f0600cb;
}
