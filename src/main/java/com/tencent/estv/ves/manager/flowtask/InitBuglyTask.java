/*
 * Starts a crash-reporting SDK via reflection, using settings from the appConfig JSON. The report
 * ID is chosen by matching the app's package name against game_bundle_id or tiyan_bundle_id. When
 * crashSightUrl is non-empty, the CrashSight class is tried first and its server URL is set before
 * initialization; otherwise only the Bugly classes are used. Failures are logged and swallowed,
 * and process calls dispatcher.next() afterwards, so this step does not stop the flow.
 */
package com.tencent.estv.ves.manager.flowtask;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.estv.ves.host.flowTaskLib.FlowTask;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.ves.manager.InitData;
import com.tencent.estv.ves.utils.L;
import com.tencent.estv.ves.utils.StringUtils;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class InitBuglyTask extends FlowTask<InitData>
{
  private static final String TAG = "vessdk_InitBugly";
  private Context mContext;

  public InitBuglyTask(Context context)
  {
    mContext = context;
  }

  /**
   * Returns null instead of throwing when the class is absent, so getCrashReport can try each name
   * in turn.
   */
  private Class classForName(String name)
  {
    Class clz = null;
    try
    {
      clz = Class.forName(name);
    } catch (ClassNotFoundException e)
    {
      L.d(TAG, name + " not found");
    }

    return clz;
  }

  /**
   * CrashSight is tried only when isSight is true, then the two Bugly class names in order; the
   * first class found is returned, or null if none is present.
   */
  private Class getCrashReport(boolean isSight)
  {
    Class crashClz = null;
    if (isSight)
    {
      crashClz = classForName("com.uqm.crashsight.crashreport.CrashReport");
    }
    if (crashClz == null)
    {
      crashClz = classForName("com.tencent.bugly.crashreport.CrashReport");
    }
    if (crashClz == null)
    {
      crashClz = classForName("com.tencent.bugly.msdk.crashreport.CrashReport");
    }
    return crashClz;
  }

  private void initSDK(String buglyId, String crashSightUrl, boolean isDebug)
  {
    L.d(TAG, "initSDK: buglyId = " + buglyId + ",crashSightUrl = " + crashSightUrl);
    if (StringUtils.isNotEmpty(crashSightUrl))
    {
      invokeCrashSightSDK(buglyId, crashSightUrl, isDebug);
    } else
    {
      invokeBuglySDK(buglyId, isDebug);
    }
  }

  private void invokeBuglySDK(String buglyId, boolean isDebug)
  {
    try
    {
      Class crashClz = getCrashReport(false);
      if (crashClz != null)
      {
        L.d(TAG, "CrashReport is :" + crashClz);
        // Looked up with exact parameter types (Context, String, boolean) and invoked with a null
        // receiver, which works only for a static method; any reflection failure is caught and
        // logged.
        Method initCrashReport = crashClz.getDeclaredMethod("initCrashReport", Context.class, String.class, boolean.class);
        initCrashReport.invoke(null, mContext, buglyId, isDebug);
        L.d(TAG, "invokeBuglySDK初始化成功");
      }
    } catch (Exception e)
    {
      L.d(TAG, "invokeBuglySDK初始化失败:" + e.getMessage());
    }
  }

  private void invokeCrashSightSDK(String buglyId, String crashSightUrl, boolean isDebug)
  {
    try
    {
      Class crashClz = getCrashReport(true);
      if (crashClz != null)
      {
        L.d(TAG, "CrashReport is :" + crashClz);
        // If setServerUrl is missing or fails, the catch is reached and initCrashReport is not
        // attempted.
        Method setServerUrl = crashClz.getDeclaredMethod("setServerUrl", String.class);
        setServerUrl.invoke(null, crashSightUrl);
        Method initCrashReport = crashClz.getDeclaredMethod("initCrashReport", Context.class, String.class, boolean.class);
        initCrashReport.invoke(null, mContext, buglyId, isDebug);
        L.d(TAG, "invokeCrashSightSDK初始化成功");
      }
    } catch (Exception e)
    {
      L.d(TAG, "invokeCrashSightSDK初始化失败:" + e.getMessage());
    }
  }

  @Override
  public void process(InitData data, FlowTaskDispatcher<InitData> dispatcher)
  {
    try
    {
      // A malformed appConfig makes this throw; the catch below swallows it and the flow still
      // continues.
      JSONObject appConfigJson = new JSONObject(data.appConfig);
      // optString returns an empty string for missing keys, so an absent bundle ID never matches a
      // non-empty package name.
      String game_bundle_id = appConfigJson.optString("game_bundle_id");
      String tiyan_bundle_id = appConfigJson.optString("tiyan_bundle_id");
      String packageName = mContext.getPackageName();
      String buglyId = null;
      // For example, if the package name equals game_bundle_id, game_bugly_id is used; if it
      // matches neither ID, buglyId stays null and no SDK is started.
      if (TextUtils.equals(packageName, game_bundle_id))
      {
        buglyId = appConfigJson.optString("game_bugly_id");
      } else if (TextUtils.equals(packageName, tiyan_bundle_id))
      {
        buglyId = appConfigJson.optString("tiyan_bugly_id");
      }
      String crashSightUrl = appConfigJson.optString("crashSightUrl");
      if (StringUtils.isNotEmpty(buglyId))
      {
        // Debug mode is true only when isDebug is exactly the string "1".
        initSDK(buglyId, crashSightUrl, TextUtils.equals(data.initParamBean.isDebug, "1"));
      }
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    // Reached after success or after any caught exception.
    dispatcher.next();
  }
}
