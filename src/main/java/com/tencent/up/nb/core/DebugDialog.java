/*
 * Shows a developer dialog, opened by DebugLabel on a long press. It offers a Java crash, a native
 * crash through JNIManager, and opening a typed URL in IsolateWebViewActivityImpl. It also has a
 * text box with the last ResHub parameters, the active patch directory and the startup info.
 */
package com.tencent.up.nb.core;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.tencent.grobot.IsolateWebViewActivityImpl;
import com.tencent.grobot.R;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.sdkfix.PatchManager;
import com.tencent.grobot.sdkfix.impl.RDeliveryPatchFetcher;

public class DebugDialog extends Dialog {

    private final NBStartupInfo startupInfo;

    public DebugDialog(@NonNull Context context, NBStartupInfo info) {
        super(context, R.style.Theme_DevDialog);
        startupInfo = info;
    }

    /**
     * Throws on purpose so that an uncaught Java crash can be triggered; the View parameter only
     * lets it serve as a click-listener method reference.
     */
    static void throwTestCrash(View view) {
        throw new IllegalStateException("test crash from debugDialog");
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_dialog);
        findViewById(R.id.test_java_crash).setOnClickListener(DebugDialog::throwTestCrash);
        findViewById(R.id.test_cpp_crash).setOnClickListener((view) -> JNIManager.testNativeCrash());
        findViewById(R.id.launch_webview).setOnClickListener((view) -> {
            String url = ((EditText) findViewById(R.id.edit_web_url)).getText().toString();
            Intent intent = IsolateWebViewActivityImpl.getOpenIntent(getContext(), url, true, true);
            getContext().startActivity(intent);
            // Closes the dialog once the web view activity has been started.
            dismiss();
        });
        EditText debugInfo = findViewById(R.id.debug_info_detail);
        String ser = RDeliveryPatchFetcher.getLastResHubParams();
        String activated = PatchManager.getActivePatchDir();
        // The three parts are joined with newlines; a null result from either lookup shows as the
        // text null.
        debugInfo.setText(ser + "\npatch applied:" + activated + "\n" + startupInfo.getReadableString());
    }
}
