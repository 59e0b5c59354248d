/*
 * Holds the drawable resource IDs used for widget backgrounds, icons, placeholders and previews.
 * As with the other resource classes, it only names numbers, and it is the number that a lookup
 * matches against the resource table. Keep each value equal to the generated ID, because a stale
 * one resolves to another drawable or to none.
 */
package com.alletia.cyriren.appwidget;

/**
 * Every value begins with 0x7f08 and only the low 16 bits differ. This follows the standard
 * Android ID layout of package byte, type byte and entry index, so an ID copied in from another
 * resource type would stand out by its second byte.
 */
public final class AppWidgetDrawableRes {
  public static final int bg_cover_vs = 0x7f08006e;
  public static final int bg_empty_list = 0x7f08006f;
  public static final int bg_perm_hint = 0x7f080070;
  /**
   * These three names differ only in the number after r_, and all three exist. A slip in that
   * number still compiles and silently selects a different placeholder.
   */
  public static final int bg_r_12_place_holder = 0x7f080071;
  public static final int bg_r_4_place_holder = 0x7f080072;
  public static final int bg_r_8_place_holder = 0x7f080073;
  public static final int bg_vs = 0x7f080074;
  public static final int bg_vs_avatar_circle = 0x7f080075;
  /**
   * AppWidgetIdRes also has a field named bg_vs_gift, with a different value. Qualify the class at
   * every use, because the two cannot stand in for each other.
   */
  public static final int bg_vs_gift = 0x7f080076;
  public static final int bg_vs_preview = 0x7f080077;
  public static final int bg_widget_entrances_area = 0x7f080078;
  public static final int bg_widget_entrances_area_mini = 0x7f080079;
  public static final int bg_widget_r_16_default_grey = 0x7f08007a;
  public static final int bg_widget_r_20_default_grey = 0x7f08007b;
  public static final int btn_txt_drawable = 0x7f080084;
  public static final int circle_txt = 0x7f080085;
  public static final int empty_image_spin_progress = 0x7f0800a0;
  public static final int ic_bros = 0x7f0800a6;
  public static final int ic_checkbox = 0x7f0800a9;
  public static final int ic_close = 0x7f0800aa;
  public static final int ic_female_bfs = 0x7f0800ad;
  public static final int ic_gaming = 0x7f0800ae;
  public static final int ic_head_load_error = 0x7f0800af;
  public static final int ic_hot = 0x7f0800b0;
  public static final int ic_list_bg_blur = 0x7f0800b3;
  public static final int ic_lover = 0x7f0800b4;
  public static final int ic_male_bfs = 0x7f0800b5;
  public static final int ic_no_auth_btn_bg = 0x7f0800b6;
  public static final int ic_no_auth_icon = 0x7f0800b7;
  public static final int ic_no_net_btn_bg = 0x7f0800b8;
  public static final int ic_no_network = 0x7f0800b9;
  public static final int ic_online = 0x7f0800bb;
  /**
   * The enabled and disabled arrow images are separate resources. Code that shows a page arrow's
   * state has to pass one constant or the other, and should not derive the second from the first
   * by arithmetic.
   */
  public static final int ic_page_down_disable = 0x7f0800bc;
  public static final int ic_page_down_enable = 0x7f0800bd;
  public static final int ic_page_up_disable = 0x7f0800be;
  public static final int ic_page_up_enable = 0x7f0800bf;
  public static final int ic_progress_blue = 0x7f0800c4;
  public static final int ic_progress_red = 0x7f0800c5;
  public static final int ic_refresh = 0x7f0800c6;
  public static final int ic_refresh_grey = 0x7f0800c7;
  public static final int ic_small_widget_refresh = 0x7f0800c8;
  public static final int ic_vs_button = 0x7f0800c9;
  public static final int ic_vs_countdown = 0x7f0800ca;
  public static final int ic_vs_normal = 0x7f0800cb;
  public static final int ic_vs_title = 0x7f0800cc;
  public static final int ic_warning = 0x7f0800cd;
  public static final int ic_widget_gift = 0x7f0800ce;
  public static final int ic_widget_launch = 0x7f0800cf;
  public static final int ic_widget_pubg = 0x7f0800d0;
  public static final int ic_widget_refresh = 0x7f0800d1;
  public static final int ic_widget_refresh_white = 0x7f0800d2;
  public static final int image_spin_progress = 0x7f0800d5;
  public static final int img_circle_bg = 0x7f0800d6;
  public static final int item_small_bg = 0x7f0800d7;
  public static final int large_error_cover_bg = 0x7f0800d8;
  public static final int list_divider = 0x7f0800d9;
  public static final int cyriren_widget_large_bg = 0x7f0800dc;
  public static final int cyriren_widget_preview_large = 0x7f0800dd;
  public static final int cyriren_widget_preview_small = 0x7f0800de;
  /**
   * The index jumps from 0x00de to 0x0124, so the values are sparse. Field order affects nothing,
   * but here it matches value order, which makes a repeated number easy to spot.
   */
  public static final int progress_drawable = 0x7f080124;
  public static final int status_gaming = 0x7f08013b;
  public static final int status_offline = 0x7f08013c;
  public static final int status_online = 0x7f08013d;
  public static final int vs_refresh = 0x7f080148;
  /**
   * This is the highest value in the class. A new constant whose number falls inside the range
   * must not reuse any value listed above.
   */
  public static final int widget_small_bg = 0x7f080149;
}
