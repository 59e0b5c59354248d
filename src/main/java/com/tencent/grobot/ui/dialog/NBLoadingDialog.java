package com.tencent.grobot.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a package's download progress (0-100, with a message) while the page waits for it; its
 * back button gives up waiting.
 */
public class NBLoadingDialog extends ProgressDialog {
    public NBLoadingDialog(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setMax(100);
        setCancelable(false);
        setMessage("组件更新中...");
    }

    public void setOnBackClickListener(DialogInterface.OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, "返回", listener);
    }
}
