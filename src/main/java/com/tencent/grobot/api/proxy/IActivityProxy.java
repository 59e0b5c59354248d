package com.tencent.grobot.api.proxy;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Use for Activity proxy.\n
 * 为 Android 设备上的外接 UI 的 Activity 提供外接 UI 主模块运行环境代理。
 */
public interface IActivityProxy {

    /**
     * 开发者可通过 onActivityResult 方法进行相应的处理。
     *
     * @see android.app.Activity#onActivityResult(int, int, Intent)
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * 开发者可通过 onAttachFragment 方法进行相应的处理。
     *
     * @see androidx.fragment.app.FragmentActivity#onAttachFragment(Fragment)
     */
    void onAttachFragment(Fragment fragment);

    /**
     * 当返回键被点击后，开发者可通过这个方法进行自定义的逻辑。
     *
     * @return 如果返回 True 则 Activity 不处理此返回键，否则 Activity 会正常处理这个返回键。
     * @see android.app.Activity#onBackPressed()
     */
    boolean onBackPressed();

    /**
     * 当配置文件（Configuration）被修改后，开发者可通过这个方法做出相应的处理。
     *
     * @see android.app.Activity#onConfigurationChanged(Configuration)
     */
    void onConfigurationChanged(Configuration newConfig);

    /**
     * 开发者可通过 onCreate 方法进行相应的处理。
     *
     * @see android.app.Activity#onCreate(Bundle)
     */
    void onCreate(Bundle savedInstanceState);

    /**
     * @see android.app.Activity#onDestroy()
     */
    void onDestroy();

    /**
     * @see android.app.Activity#onLowMemory()
     */
    void onLowMemory();

    /**
     * @see android.app.Activity#onNewIntent(Intent)
     */
    void onNewIntent(Intent intent);

    /**
     * @see android.app.Activity#onPause()
     */
    void onPause();

    /**
     * 开发者可通过 onRestart 方法进行相应的处理。
     *
     * @see android.app.Activity#onRestart()
     */
    void onRestart();

    /**
     * 开发者可通过 onRestoreInstanceState 方法进行相应的处理。
     *
     * @see android.app.Activity#onRestoreInstanceState(Bundle)
     */
    void onRestoreInstanceState(Bundle savedInstanceState);

    /**
     * 开发者可通过 onResume 方法进行相应的处理。
     *
     * @see android.app.Activity#onResume()
     */
    void onResume();

    /**
     * 开发者可通过 onSaveInstanceState 方法进行相应的处理。
     *
     * @see android.app.Activity#onSaveInstanceState(Bundle)
     */
    void onSaveInstanceState(Bundle outState);

    /**
     * 开发者可通过 onStart 方法进行相应的处理。
     *
     * @see android.app.Activity#onStart()
     */
    void onStart();

    /**
     * 开发者可通过 onStop 方法进行相应的处理。
     *
     * @see android.app.Activity#onStop()
     */
    void onStop();

    /**
     * 开发者可通过 onSystemUiVisibilityChange 方法进行相应的处理。
     */
    void onSystemUiVisibilityChange(int visibility);

    /**
     * 开发者可通过 onTrimMemory 方法进行相应的处理。
     *
     * @see android.app.Activity#onTrimMemory(int)
     */
    void onTrimMemory(int level);

    /**
     * 开发者可通过 onUserLeaveHint 方法进行相应的处理。
     *
     * @see android.app.Activity#onUserLeaveHint()
     */
    void onUserLeaveHint();

    /**
     * 开发者可通过 onWindowFocusChanged 方法进行相应的处理。
     *
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    void onWindowFocusChanged(boolean hasFocus);

    /**
     * 请求权限返回结果
     *
     * @param requestCode  请求返回码
     * @param permissions  权限列表
     * @param grantResults 结果列表
     */
    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
