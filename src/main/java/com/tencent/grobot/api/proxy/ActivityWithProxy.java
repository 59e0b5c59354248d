/*
 * Hosts an Activity whose behaviour lives in a separate IActivityProxy object that subclasses
 * supply through createProxy. The framework's lifecycle, result, permission, configuration, memory
 * and focus callbacks are passed on to that object. onCreate builds the proxy once, after the
 * framework's own setup. Most later callbacks run the FragmentActivity behaviour first and then
 * the proxy's. Back presses are the exception: the proxy is asked first and may stop the default
 * handling. When createProxy returns null, the Activity behaves as a plain FragmentActivity.
 */
package com.tencent.grobot.api.proxy;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Use for Activity proxy.\n
 * 为 Android 设备上的外接 UI 的 Activity 提供外接 UI 主模块运行环境。
 */
public abstract class ActivityWithProxy extends FragmentActivity {

    /**
     * Activity 代理
     */
    protected IActivityProxy impl;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // impl is only set inside onCreate and createProxy may return null, so each forwarder here
        // and below checks it before calling.
        if (null != impl) {
            impl.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // An attachment reported while super.onCreate is still running happens before impl is
        // assigned, so it is not forwarded.
        if (null != impl) {
            impl.onAttachFragment(fragment);
        }
    }

    @Override
    public void onBackPressed() {
        // Returning true from the proxy consumes the back press; false, or no proxy at all, falls
        // through to the default FragmentActivity handling.
        if (null != impl) {
            if (impl.onBackPressed()) {
                //自己处理了BackKey
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != impl) {
            impl.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The proxy is created after super.onCreate, once per Activity instance, so a recreated
        // Activity gets a fresh proxy.
        impl = createProxy();
        if (impl != null) {
            impl.onCreate(savedInstanceState);
        }
    }

    /**
     * 创建Activity代理
     *
     * @return Activity 代理
     */
    protected abstract IActivityProxy createProxy();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != impl) {
            impl.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (null != impl) {
            impl.onLowMemory();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (null != impl) {
            impl.onNewIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != impl) {
            impl.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (null != impl) {
            impl.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (null != impl) {
            impl.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (null != impl) {
            impl.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != impl) {
            impl.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The proxy writes into the same outState after the base class, so it can add its own
        // keys; they come back through onCreate and onRestoreInstanceState.
        super.onSaveInstanceState(outState);
        if (null != impl) {
            impl.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (null != impl) {
            impl.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != impl) {
            impl.onStop();
        }
    }

    /**
     * Unlike the other forwarders there is no super call here, so the proxy is the only code that
     * reacts to this visibility value.
     */
    public void onSystemUiVisibilityChange(int visibility) {
        if (null != impl) {
            impl.onSystemUiVisibilityChange(visibility);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (null != impl) {
            impl.onTrimMemory(level);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (null != impl) {
            impl.onUserLeaveHint();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (null != impl) {
            impl.onWindowFocusChanged(hasFocus);
        }
    }
}
