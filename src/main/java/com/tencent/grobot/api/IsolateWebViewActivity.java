/*
 * Shell activity that first calls GRobot.setActivity with itself, which registers the activity,
 * loads the saved parameters and starts the SDK fix. Only then does it load
 * IsolateWebViewActivityImpl through GRobot.loadClass and build it with this activity. On any
 * exception it logs, finishes and returns no proxy.
 */
package com.tencent.grobot.api;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.tencent.grobot.api.proxy.ActivityWithProxy;
import com.tencent.grobot.api.proxy.IActivityProxy;

import java.lang.reflect.Constructor;

public class IsolateWebViewActivity extends ActivityWithProxy {
    private static final String TAG = "IsolateWebViewActivity";

    @Override
    protected IActivityProxy createProxy() {
        try {
            // 设置Activity上下文到GRobot中
            GRobot.setActivity(this);
            
            // 加载IsolateWebViewActivityImpl类并创建实例
            @SuppressWarnings("unchecked") 
            Class<? extends IActivityProxy> cls = (Class<? extends IActivityProxy>) 
                GRobot.loadClass("com.tencent.grobot.IsolateWebViewActivityImpl");
                
            Constructor<? extends IActivityProxy> constructor = cls.getConstructor(FragmentActivity.class);
            return constructor.newInstance(this);
        } catch (Exception e) {
            Log.e(TAG, "load class exception:", e);
            finish();
        }
        return null;
    }
}
