package com.tencent.grobot.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.tencent.grobot.Logger;

/**
 * The feedback that a shake opens: what the player writes goes to the native side's feedback
 * report with the SDK's log.
 */
public class FeedbackUtil {
    public static void ShowFeedbackDialog(Activity activity) {
        EditText description = new EditText(activity);
        description.setHint("问题描述");
        new AlertDialog.Builder(activity)
                .setTitle("反馈")
                .setView(description)
                .setPositiveButton("提交", (dialog, which) ->
                        Logger.ReportFeedbackNative(Logger.GetMergedLogsNative(activity.getFilesDir() + "/grobot/log", "GRobot"),
                                description.getText().toString()))
                .setNegativeButton("取消", null)
                .show();
    }
}
