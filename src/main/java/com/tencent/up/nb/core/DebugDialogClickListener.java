/*
 * A single shared click listener whose clicks each pass the clicked view to
 * DebugDialog.throwTestCrash. The private constructor keeps INSTANCE as its only instance.
 */
package com.tencent.up.nb.core;

import android.view.View;

/**
 * 调试对话框的点击监听，点击后交给 DebugDialog 处理
 */
public final class DebugDialogClickListener implements View.OnClickListener {
    public static final DebugDialogClickListener INSTANCE = new DebugDialogClickListener();

    private DebugDialogClickListener() {
    }

    @Override
    public final void onClick(View v) {
        DebugDialog.throwTestCrash(v);
    }
}
