/*
 * Holds the view ID constants that identify individual views inside the widget layouts. Code
 * refers to a view by one of these numbers, so each value must equal an id that is declared in a
 * layout being shown. An ID missing from that layout makes a lookup by it find nothing. The class
 * holds no state and no logic, and the fields are read directly as compile-time constants.
 */
package com.alletia.cyriren.appwidget;

/**
 * All values share the prefix 0x7f09 and rise in the same order as the field names, so a new entry
 * placed in name order should also fall in value order. A break in that pattern points to a
 * mistyped number.
 */
public final class AppWidgetIdRes {
  public static final int activity_icon = 0x7f090040;
  public static final int anchor = 0x7f090047;
  public static final int bg = 0x7f090054;
  public static final int bgLoadingPageImageView = 0x7f090055;
  public static final int bg_vs_gift = 0x7f090056;
  public static final int blue_name = 0x7f090058;
  public static final int blue_val_txt = 0x7f090059;
  public static final int close_img = 0x7f09007e;
  public static final int countdown_layout = 0x7f090089;
  public static final int countdown_txt = 0x7f09008a;
  /**
   * Only the number ties this constant to a view. Renaming the field leaves lookups working, while
   * changing the number breaks them.
   */
  public static final int divder = 0x7f0900a5;
  public static final int friend_header = 0x7f0900ba;
  public static final int friend_large_parent = 0x7f0900bb;
  public static final int gift_icon = 0x7f0900bd;
  public static final int head_layout = 0x7f0900c3;
  public static final int hint_txt = 0x7f0900c4;
  public static final int ic_vs = 0x7f0900c9;
  public static final int img_blue_head = 0x7f0900cf;
  public static final int img_intimacy = 0x7f0900d0;
  public static final int img_more = 0x7f0900d1;
  public static final int img_red_head = 0x7f0900d3;
  public static final int img_register_bg = 0x7f0900d4;
  public static final int img_vs_bg = 0x7f0900d5;
  public static final int item_large = 0x7f0900d9;
  public static final int item_small = 0x7f0900da;
  public static final int launch_game_layout = 0x7f0900e9;
  public static final int layout_countdown = 0x7f0900ea;
  public static final int layout_pk = 0x7f0900ed;
  public static final int layout_pk_blue = 0x7f0900ee;
  public static final int layout_pk_red = 0x7f0900ef;
  public static final int layout_register_btn = 0x7f0900f0;
  public static final int line1 = 0x7f0900f3;
  public static final int line3 = 0x7f0900f4;
  public static final int line4 = 0x7f0900f5;
  /**
   * AppWidgetColorRes also declares list_bg, with another value. If both classes are wildcard
   * static imported, an unqualified list_bg fails to compile as ambiguous, so write the class name
   * at each use.
   */
  public static final int list_bg = 0x7f0900f7;
  public static final int list_empty_layout = 0x7f0900f8;
  public static final int list_empty_txt = 0x7f0900f9;
  public static final int loading = 0x7f0900ff;
  public static final int loading_layout = 0x7f090100;
  public static final int logo = 0x7f090109;
  public static final int main = 0x7f09010b;
  /**
   * The mini fields are separate IDs from line1, line3, line4 and oval1 further up. Code that
   * updates one set of views does not reach the other.
   */
  public static final int miniBgLoadingPageImageView = 0x7f090115;
  public static final int miniLine1 = 0x7f090116;
  public static final int miniLine2 = 0x7f090117;
  public static final int miniLine3 = 0x7f090118;
  public static final int miniOval1 = 0x7f090119;
  public static final int net_error_layout = 0x7f090156;
  public static final int net_error_layout_click_area = 0x7f090157;
  public static final int net_error_refresh_widget_btn = 0x7f090158;
  public static final int new_activity_cnt = 0x7f09015a;
  public static final int nick_name = 0x7f09015b;
  public static final int no_net_hint = 0x7f09015c;
  public static final int no_role_hint = 0x7f09015d;
  public static final int no_role_layout = 0x7f09015e;
  public static final int normal_countdown_layout = 0x7f090161;
  public static final int normal_countdown_txt = 0x7f090162;
  public static final int online_friends_txt = 0x7f090169;
  public static final int online_layout = 0x7f09016a;
  public static final int online_lv = 0x7f09016b;
  public static final int online_status = 0x7f09016c;
  public static final int open_game_tips = 0x7f09016e;
  public static final int oval1 = 0x7f090172;
  public static final int page_down_click_area = 0x7f090174;
  public static final int page_down_img = 0x7f090175;
  public static final int page_up_click_area = 0x7f090176;
  public static final int page_up_img = 0x7f090177;
  /**
   * AppWidgetStringRes.permission_hint has the same name but a different number. Passing this view
   * ID where a string ID is expected compiles, yet it looks up the wrong kind of resource.
   */
  public static final int permission_hint = 0x7f09017d;
  public static final int pk_progress = 0x7f09017f;
  public static final int pk_user_list = 0x7f090180;
  public static final int pk_userinfo_layout = 0x7f090181;
  public static final int placeholder_bg = 0x7f090182;
  public static final int pubg_icon = 0x7f090191;
  public static final int red_name = 0x7f0901a1;
  public static final int red_val_txt = 0x7f0901a2;
  public static final int refresh_layout = 0x7f0901a4;
  public static final int refresh_layout_anim_click = 0x7f0901a5;
  public static final int refresh_layout_empty = 0x7f0901a6;
  public static final int refresh_widget_btn = 0x7f0901a7;
  public static final int refresh_widget_img = 0x7f0901a8;
  public static final int refresh_widget_img_empty = 0x7f0901a9;
  public static final int register_btn_disable_layout = 0x7f0901aa;
  /**
   * The same clash exists with AppWidgetStringRes.register_vs. Both are plain ints, so the
   * compiler cannot catch a mix-up between a view ID and a text ID.
   */
  public static final int register_vs = 0x7f0901ab;
  public static final int round_info_txt = 0x7f0901b3;
  public static final int selected_img = 0x7f0901c7;
  public static final int sign_in_game = 0x7f0901d2;
  public static final int sign_in_game_click_area = 0x7f0901d3;
  public static final int support_avatar_img = 0x7f0901e8;
  public static final int support_nick_txt = 0x7f0901e9;
  public static final int title_img = 0x7f090203;
  public static final int title_layout = 0x7f090204;
  public static final int vivo_pageable_widget = 0x7f090239;
  public static final int vs_4_info = 0x7f09023a;
  public static final int vs_4_layout = 0x7f09023b;
  public static final int vs_4_title = 0x7f09023c;
  public static final int widget_content_layout = 0x7f090243;
  public static final int widget_loading_layout = 0x7f090244;
  /**
   * AppWidgetLayoutRes.widget_permission_hint names a whole layout rather than a view inside one.
   * The two values differ and cannot be swapped.
   */
  public static final int widget_permission_hint = 0x7f090245;
  public static final int widget_vs_layout = 0x7f090246;
  /**
   * This is the largest value in the class, 0x0247. The gaps between values mean that counting
   * entries gives no way to find any ID.
   */
  public static final int widget_vs_register = 0x7f090247;
}
