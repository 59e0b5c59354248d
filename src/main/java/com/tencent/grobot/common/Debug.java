/*
 * Keeps four debug switches as booleans in the SDK's shared preferences file. They are read
 * through the is* getters and written through the set* methods or through one command string
 * passed to debug. A getter returns false when its key was never written, and each setter commits
 * synchronously, so the next read sees the new value.
 */
package com.tencent.grobot.common;

import com.tencent.grobot.api.system.AppContexts;

public class Debug
{
  public final static String DEBUG_NB_KEY = "DEBUG_NB_KEY";
  public final static String DEBUG_LOCAL_KEY = "DEBUG_LOCAL_KEY";
  public final static String DEBUG_LOG_KEY = "DEBUG_LOG_KEY";
  public final static String DEBUG_NEWACTIVITY_KEY = "DEBUG_NEWACTIVITY_KEY";

  /** xydebug:nb:enable xydebug:nb:disable, xydebug:local:enable, xydebug:local:disable, xydebug:log:enable, xydebug:log:disable, xydebug:newact:enable, xydebug:newact:disable  **/
  public static void debug(String nbuin)
  {
    // The command must split into exactly three colon-separated parts, the first being "xydebug".
    // For example, "xydebug:log:enable" calls setLog(true), while "xydebug:log" or
    // "dbg:log:enable" does nothing.
    String[] split = nbuin.split(":");
    if (split.length != 3)
    {
      return;
    }
    if (!split[0].equals("xydebug"))
    {
      return;
    }
    if (split[1].equals("nb"))
    {
      // Any third part other than "enable" counts as disable, so "xydebug:nb:off" turns the switch
      // off. An unrecognised second part is ignored.
      setNBDebug((split[2].equals("enable") ? true : false));
    }
    else if (split[1].equals("local"))
    {
      setLocalDebug((split[2].equals("enable") ? true : false));
    }
    else if (split[1].equals("log"))
    {
      setLog((split[2].equals("enable") ? true : false));
    }
    else if (split[1].equals("newact"))
    {
      setNewActivityDebug((split[2].equals("enable") ? true : false));
    }
  }

  public static boolean isNBDebug()
  {
    if (FuncUtils.getSharedPreferences(AppContexts.host()).getBoolean(DEBUG_NB_KEY, false))
    {
      return true;
    }
    return false;
  }

  public static boolean isLocalDebug()
  {
    if (FuncUtils.getSharedPreferences(AppContexts.host()).getBoolean(DEBUG_LOCAL_KEY, false))
    {
      return true;
    }
    return false;
  }

  public static boolean isLog()
  {
    if (FuncUtils.getSharedPreferences(AppContexts.host()).getBoolean(DEBUG_LOG_KEY, false))
    {
      return true;
    }
    return false;
  }

  public static void setNBDebug(boolean enable)
  {
    // commit() writes to storage before returning, unlike apply(), so it blocks the calling thread
    // until the write finishes.
    FuncUtils.getSharedPreferences(AppContexts.host()).edit().putBoolean(DEBUG_NB_KEY, enable).commit();
  }

  public static void setLocalDebug(boolean enable)
  {
    FuncUtils.getSharedPreferences(AppContexts.host()).edit().putBoolean(DEBUG_LOCAL_KEY, enable).commit();
  }

  public static void setLog(boolean enable)
  {
    FuncUtils.getSharedPreferences(AppContexts.host()).edit().putBoolean(DEBUG_LOG_KEY, enable).commit();
  }

  public static boolean isNewActivityDebug()
  {
    return FuncUtils.getSharedPreferences(AppContexts.host()).getBoolean(DEBUG_NEWACTIVITY_KEY, false);
  }
  
  public static void setNewActivityDebug(boolean enable)
  {
    FuncUtils.getSharedPreferences(AppContexts.host()).edit().putBoolean(DEBUG_NEWACTIVITY_KEY, enable).commit();
  }
}
