/*
 * Wraps NBBaseContainer in a Fragment: the startup info travels as a Parcelable argument, is read
 * back in onAttach, and builds the container in onCreateView. Back presses are delegated to the
 * container, and onStop pauses its engine.
 */
package com.tencent.up.nb.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tencent.grobot_hippy.mtt.hippy.HippyEngine;
import com.tencent.up.nb.core.utils.TLog;

public class NBBaseFragment extends Fragment {
    private static final String TAG = "NBBaseFragment";
    private static final String KEY_STARTUP_INFO = "startupInfo";

    /**
     * A default instance, so that the checks in onAttach can run even when no arguments were set.
     */
    private NBStartupInfo startupInfo = new NBStartupInfo();
    private NBBaseContainer mContainer;

    public NBCoreListener coreListener = null;

    public static NBBaseFragment newInstance(NBStartupInfo info) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_STARTUP_INFO, info);
        NBBaseFragment fragment = new NBBaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public HippyEngine getHippyEngine() {
        return mContainer != null ? mContainer.mHippyEngine : null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // 加载启动信息
        Bundle bundle = getArguments();
        if (bundle != null) {
            startupInfo = bundle.getParcelable(KEY_STARTUP_INFO);
        }
        if (TextUtils.isEmpty(startupInfo.downloadUrl) && !TextUtils.isEmpty(startupInfo.webUrl)) {
            // Only logs code 1001; nothing else is done here, and loading continues in the
            // container.
            TLog.e(TAG, "goBackUrl: errorCode = " + 1001);
        }
    }

    public boolean onBackPressed() {
        return mContainer != null && mContainer.onBackPressed();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContainer = NBBaseContainer.newInstance(getContext(), startupInfo);
        // 可以在这里添加一些自己的监听以及回调，非必要
        mContainer.coreListener = coreListener;
        return mContainer;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mContainer != null && mContainer.mHippyEngine != null) {
            // Only pauses the engine; it is destroyed when the container detaches from its window.
            mContainer.mHippyEngine.onEnginePause();
        }
    }

}
