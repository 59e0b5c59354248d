/*
 * Holds string resource IDs as int constants. Callers resolve them to text through Android
 * resources at runtime, so the text can vary by locale while the IDs stay fixed. Values rise with
 * name order under the shared prefix 0x7f10.
 */
package com.alletia.cyriren.appwidget;

public final class AppWidgetStringRes {
  public static final int activity = 0x7f10002d;
  public static final int friend_list_title = 0x7f100080;
  public static final int friend_list_title_cn = 0x7f100081;
  public static final int friend_widget_name = 0x7f100082;
  public static final int large_friend_widget_name = 0x7f100089;
  public static final int login = 0x7f10008c;
  public static final int no_friends = 0x7f1000c5;
  public static final int no_network_tips = 0x7f1000c6;
  public static final int no_role_tips = 0x7f1000c7;
  public static final int permission_hint = 0x7f1000ce;
  public static final int pop_vs_preview_desc = 0x7f1000d4;
  public static final int pop_vs_title = 0x7f1000d5;
  /**
   * AppWidgetIdRes.register_vs has the same name but a different number. A view ID passed to a
   * string lookup compiles, but it does not point at this text.
   */
  public static final int register_vs = 0x7f1000de;
  public static final int retry = 0x7f1000e3;
  public static final int reward_info = 0x7f1000e4;
  public static final int reward_status = 0x7f1000e5;
  /**
   * These five constants keep the staus spelling. References must use the names exactly as
   * written, and the value alone decides which string is loaded.
   */
  public static final int staus_gaming = 0x7f10010c;
  public static final int staus_lobyy_idle = 0x7f10010d;
  public static final int staus_online_d = 0x7f10010e;
  public static final int staus_online_h = 0x7f10010f;
  public static final int staus_online_m = 0x7f100110;
  public static final int team_vs_title = 0x7f100116;
  public static final int view_player = 0x7f100127;
  public static final int view_player_desc = 0x7f100128;
  /**
   * Day, hour and sec are three distinct strings. Code that formats a countdown must choose the
   * constant for the unit it shows.
   */
  public static final int vs_countdown_day = 0x7f100129;
  public static final int vs_countdown_hour = 0x7f10012a;
  public static final int vs_countdown_sec = 0x7f10012b;
  public static final int vs_round = 0x7f10012c;
  public static final int widget_added = 0x7f10012d;
  public static final int widget_desc = 0x7f10012e;
  public static final int widget_title = 0x7f10012f;
}
