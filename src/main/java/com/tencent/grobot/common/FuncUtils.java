/*
 * Collects static helpers used around the SDK's hosting screens: choosing the context to work in,
 * resolving screen orientation, parsing URL query strings, opening the SDK's shared preferences,
 * hiding the keyboard and navigation bar, and sending log data to the Hippy front end. getContext
 * and reportLog both branch on whether the current session reports isNewActivity. When it does
 * they take the AppContexts.get(2) route, and otherwise the host activity route. hideSoftkeyboard
 * ends by calling hideVirtualNavigation, which defers its window changes to the main thread.
 */
package com.tencent.grobot.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.tencent.grobot.api.CoreActivity;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.biz.xy.XYBaseSession;
import com.tencent.grobot.system.Devices;
import com.tencent.grobot_hippy.mtt.hippy.HippyEngine;
import com.tencent.grobot_hippy.mtt.hippy.common.HippyMap;
import com.tencent.grobot_hippy.mtt.hippy.modules.javascriptmodules.EventDispatcher;
import com.tencent.up.nb.core.NBBaseContainer;
import com.tencent.up.nb.core.NBBaseFragment;
import com.tencent.up.nb.core.utils.TLog;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FuncUtils {
    
    private static final String TAG = "FuncUtils";
    
    public static Context getContext() {
        // With no current session, or one not using a new activity, the host activity is returned.
        Session session = Sessions.get("current_session");
        if (session != null && session.isNewActivity()) {
            return AppContexts.get(2);
        }
        return AppContexts.hostActivity();
    }

    public static int getOrientation(Activity activity) {
		// A fixed requested orientation wins. For sensor-driven or unspecified requests, the
		// orientation is derived from the configuration and the display rotation.
		int requestOrientation = activity.getRequestedOrientation();

		if (isRequestOrientationRecognized(requestOrientation))
			return requestOrientation;

		int config_orientation = activity.getResources().getConfiguration().orientation;
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

		// 1 is Configuration.ORIENTATION_PORTRAIT. In portrait, ROTATION_0 gives PORTRAIT and any
		// other rotation gives REVERSE_PORTRAIT; for example, ROTATION_180 returns
		// REVERSE_PORTRAIT.
		if (config_orientation == 1) {
			if (rotation == Surface.ROTATION_0)
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			else return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

		} else {
			// In landscape, ROTATION_0 and ROTATION_90 give LANDSCAPE. ROTATION_180 and 270 map to
			// reverse landscape.
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		}
	}

    /**
     * 键值对参数获取
     */
    public static Map<String, String> getParameter(String str) {
        // Each key and value is URL-decoded after splitting, so an encoded '&' or '=' stays inside
        // its value. For example, "a?x=1&y=2" gives {x=1, y=2}, and a repeated key keeps its last
        // value. A pair without '=' throws, which ends parsing and returns the pairs collected
        // before it.
        Map<String, String> param = new HashMap<String, String>();
        try {
            // Input without '?' returns an empty map. A null str throws inside the try, and that
            // also returns an empty map.
            if (str.indexOf('?') != -1) {
                final String[] keyValues = str.substring(str.indexOf('?') + 1)
                        .split("&");
                for (int i = 0; i < keyValues.length; i++) {
                    param.put(URLDecoder.decode(keyValues[i].substring(0, keyValues[i].indexOf("=")), "utf-8"),
                            URLDecoder.decode(keyValues[i].substring(keyValues[i].indexOf("=") + 1), "utf-8"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }
    
    /**
     * 键值对参数获取 目前用到 获取跳转url的参数使用
     *
     * @param urlstr 相关url http://host.example/xx?abc=1&b=2
     * @return a value 为1 ,b value 为2
     */
    public static JSONObject parseUrlData(String urlstr) {
        // Empty or null input returns null rather than an empty object, so callers must check for
        // null.
        JSONObject data = new JSONObject();
        if (TextUtils.isEmpty(urlstr))
            return null;
        String url = urlstr.trim();

        try {
            // Every non-null result carries sdkType "1" and the trimmed url, even when the query
            // is absent or partly malformed. A query key named "url" or "sdkType" overwrites
            // these.
            data.put("sdkType", "1");
            data.put("url", url);

            String[] urlparts = url.split("\\?");
            if (urlparts.length == 1)
                return data;

            // Only the text between the first and second '?' is read. A value containing '=' is
            // kept whole, split only at the first '='. A pair without '=' throws, is logged, and ends
            // parsing, leaving the pairs already added.
            String[] params = urlparts[1].split("&");
            String[] param_kv;
            for (String param : params) {
                param_kv = param.split("=", 2);
                data.put(param_kv[0], param_kv[1]);
            }
        } catch (Exception e) {
            TLog.e("parseUrlData", e + " " + url);
        }

        return data;
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        // Going through the application context means every caller shares one private preferences
        // file, whatever context it passes.
        return context.getApplicationContext().getSharedPreferences("sharepefs_nb_GRobotSDK", Context.MODE_PRIVATE);
    }
    
    public static void hideSoftkeyboard() {
      TLog.d(TAG, "hideSoftkeyboard");
      // The CoreActivity from AppContexts.get(2) is preferred. Otherwise the host is used, but
      // only if it is an Activity; if not, nothing happens.
      Context context = AppContexts.get(2);
      if (!(context instanceof CoreActivity)) {
        TLog.d(TAG, "hideSoftkeyboard no coreactivity"); 
        context = AppContexts.host();
        if (!(context instanceof Activity)) {
          TLog.d(TAG, "hideSoftkeyboard no activity");
          return;
        }
        
      }
      Activity activity = (Activity)context;
      // On a cloud system the method returns before touching either the keyboard or the navigation
      // bar.
      if (Devices.isRunningOnCloudSystem(context)) {
          return;
      }
      // Without a focused view holding a window token there is nothing to hide the keyboard from,
      // and the navigation bar is left as it is too.
      if (activity.getCurrentFocus() == null || activity.getCurrentFocus().getWindowToken() == null) {
        TLog.d(TAG, "hideSoftkeyboard getCurrentFocus null");
        return;
      }
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(
              Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(activity.getCurrentFocus()
              .getWindowToken(), 0);
      hideVirtualNavigation(activity);
    }
    
    public static void hideVirtualNavigation(final Activity activity)
    {
      // Posting to the main looper lets callers on any thread use this, since window and view
      // calls must run on the UI thread. The work runs later, not before this method returns.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          TLog.d(TAG, "hideVirtualNavigation");
          if (activity.getWindow() == null || activity.getWindow().getDecorView() == null) {
            TLog.d(TAG, "hideVirtualNavigation getWindow null");
            return;
          }
          // Below API 19 the immersive system UI flags do not exist, so a single legacy flag value
          // is set instead.
          if (Build.VERSION.SDK_INT < 19) {
              int uiOptions = 8;
              View decorView = activity.getWindow().getDecorView();
              decorView.setSystemUiVisibility(uiOptions);

          } else{

              int uiOptions;
              // setNavigationBarColor exists only from Lollipop on, so the transparent bar is
              // skipped on API 19 and 20.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                  activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
              }

              // 沉浸式隐藏导航栏
              uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

              View decorView = activity.getWindow().getDecorView();
              decorView.setSystemUiVisibility(uiOptions);
          }
        }
      });
    }



  // 8 = IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
  public static void noFocus(Activity activity) {
    Window window = activity.getWindow();
    // Autofill exclusion is applied only on API 27 and above, and only when the activity has a
    // window.
    if (window != null && Build.VERSION.SDK_INT >= 27 /* Build.VERSION_CODES.O_MR1 */) {
      window.getDecorView().setImportantForAutofill(8);
    }
  }


  /**
   * 发数据到前端的上报日志模块
   * @param data js要上报的数据，要事先具体跟前端确认格式
   * 
   */
  public static void reportLog(String data) {
    // Only XYBaseSession sessions report. For any other session, or none, the data is dropped.
    Session session = Sessions.get("current_session");
    if (!(session instanceof XYBaseSession)) {
      return;
    }
    
    HippyEngine hippyEngine = null;
    if (session.isNewActivity()) {
      Context activity = AppContexts.get(2);
      if (activity instanceof CoreActivity) {
        // The first NBBaseFragment found among the CoreActivity's fragments supplies the engine;
        // later fragments are not checked.
        List<Fragment> fragments = ((CoreActivity)activity).getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
          if (fragment instanceof NBBaseFragment) {
            hippyEngine = ((NBBaseFragment)fragment).getHippyEngine();
            break;
          }
        }
      }
    } else {
      Context activity = AppContexts.hostActivity();
      if (activity instanceof Activity) {
        ViewGroup decorView = (ViewGroup)((Activity)activity).getWindow().getDecorView();
        if (decorView != null) {
          // In the host-activity case the engine comes from the view tagged "TAG_XY_FG" in the
          // decor view, and that view must be an NBBaseContainer.
          View curContainer = decorView.findViewWithTag("TAG_XY_FG");
          if (curContainer instanceof NBBaseContainer) {
            hippyEngine = ((NBBaseContainer)curContainer).mHippyEngine;
          }
        }
      }
    }
    // With no engine found the call does nothing. Otherwise the front end receives a "reportLog"
    // event whose map holds the data under "result".
    if (hippyEngine != null) {
      HippyMap res = new HippyMap();
      res.pushString("result", data);
      hippyEngine.getEngineContext().getModuleManager().getJavaScriptModule(EventDispatcher.class)
          .receiveNativeEvent("reportLog", res);
    }
  }

	private static boolean isRequestOrientationRecognized(int requestOrientation) {
		// Only the four fixed orientations count. Values such as sensor or unspecified return
		// false, so getOrientation computes an orientation instead.
		return (requestOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				|| requestOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
				|| requestOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				|| requestOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	}
}
