/*
 * Shell activity whose behaviour comes from CoreActivityImpl, which is loaded through
 * GRobot.loadClass so a patched class loader is tried first. If loading or construction fails, the
 * error is logged, the activity finishes and no proxy is returned.
 */
package com.tencent.grobot.api;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.tencent.grobot.api.proxy.ActivityWithProxy;
import com.tencent.grobot.api.proxy.IActivityProxy;

import java.lang.reflect.Constructor;

public class CoreActivity extends ActivityWithProxy implements View.OnSystemUiVisibilityChangeListener {
    private static final String TAG = "CoreActivity";

    @Override
    protected IActivityProxy createProxy() {
        try {
            Constructor<?> retCons = GRobot.loadClass("com.tencent.grobot.CoreActivityImpl").getConstructor(FragmentActivity.class);
            return (IActivityProxy)retCons.newInstance(this);
        } catch (Exception e) {
            GRobot.printLog(Log.ERROR, TAG, "Failed to create CoreActivityImpl! " + Log.getStackTraceString(e));
            finish();
            return null;
        }
    }
}
