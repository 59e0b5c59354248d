/*
 * Gives empty bodies for the four EnterCallback methods, so a subclass overrides only the
 * loading-view or enter events it handles.
 */
package com.tencent.estv.ves.host.callback;

import android.view.View;

import com.tencent.estv.shadow.dynamic.host.EnterCallback;

/**
 * 名称: BaseEnterCallback
 * <p>
 * 描述: shadow加载插件的回调母类
 */
public abstract class BaseEnterCallback implements EnterCallback {

    @Override
    public void onShowLoadingView(View view) {

    }

    @Override
    public void onCloseLoadingView() {

    }

    @Override
    public void onEnterComplete() {

    }

    @Override
    public void onEnterError(String errMsg) {

    }

}
