// Stand-in for the XHS share SDK: registration succeeds; a note is handed
// on to the XHS app as a share intent (title, text and the media URIs), and the share callback
// hears that it was handed on, or that the app is not installed (-20100001).
package com.xingin.xhssharesdk.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.xingin.xhssharesdk.XhsShareSdkTools;
import com.xingin.xhssharesdk.callback.XhsShareCallback;
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback;
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig;
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean;
import com.xingin.xhssharesdk.model.sharedata.XhsNote;

import java.util.ArrayList;
import java.util.UUID;

public final class XhsShareSdk {
    public static final int ERROR_NOT_INSTALLED = -20100001;

    private static XhsShareCallback shareCallback;

    public static void registerApp(Context context, String appId, XhsShareGlobalConfig globalConfig, XhsShareRegisterCallback callback) {
        callback.onSuccess();
    }

    public static void setShareCallback(XhsShareCallback callback) {
        shareCallback = callback;
    }

    public static void shareNote(Context context, XhsNote note) {
        String session = UUID.randomUUID().toString();
        XhsShareCallback callback = shareCallback;
        if (!XhsShareSdkTools.isXhsInstalled(context)) {
            if (callback != null) {
                callback.onError2(session, ERROR_NOT_INSTALLED, ERROR_NOT_INSTALLED, "XHS not installed", null);
            }
            return;
        }
        ArrayList<Uri> media = new ArrayList<>();
        if (note.imageInfo != null) {
            for (XhsImageResourceBean image : note.imageInfo.images) {
                media.add(image.uri);
            }
        }
        if (note.videoInfo != null) {
            media.add(note.videoInfo.video.uri);
            if (note.videoInfo.cover != null) {
                media.add(note.videoInfo.cover.uri);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setPackage(XhsShareSdkTools.XHS_PACKAGE)
                .setType(note.videoInfo != null ? "video/*" : "image/*")
                .putExtra(Intent.EXTRA_TITLE, note.title)
                .putExtra(Intent.EXTRA_TEXT, note.content)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, media)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
        if (callback != null) {
            callback.onSuccess(session);
        }
    }
}
