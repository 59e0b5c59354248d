// Stand-in for the XHS share SDK: registration succeeds (answered on the main thread); a note is handed
// on to the XHS app as a share intent (title, text and the media URIs; a local file is copied to
// the registered cache folder and handed on through the registered FileProvider authority), and
// the share callback hears that it was handed on, or that the app is not installed (-20100001).
package com.xingin.xhssharesdk.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.xingin.xhssharesdk.XhsShareSdkTools;
import com.xingin.xhssharesdk.callback.XhsShareCallback;
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback;
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig;
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean;
import com.xingin.xhssharesdk.model.sharedata.XhsNote;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.UUID;

/**
 * registerApp ignores the app id and keeps the config, whose cache folder and FileProvider
 * authority uri() needs; a share before registration uses the default config, whose fields are
 * null. A file that can't be copied leaves a null entry among the streamed URIs. onSuccess only
 * means the intent was started, and any exception from startActivity reaches the caller. Only the
 * latest share callback is kept.
 */
public final class XhsShareSdk {
    public static final int ERROR_NOT_INSTALLED = -20100001;

    private static XhsShareCallback shareCallback;
    private static XhsShareGlobalConfig config = new XhsShareGlobalConfig();

    public static void registerApp(Context context, String appId, XhsShareGlobalConfig globalConfig, XhsShareRegisterCallback callback) {
        config = globalConfig;
        new Handler(Looper.getMainLooper()).post(callback::onSuccess);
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
                media.add(uri(context, image.uri, image.file));
            }
        }
        if (note.videoInfo != null) {
            media.add(uri(context, note.videoInfo.video.uri, note.videoInfo.video.file));
            if (note.videoInfo.cover != null) {
                media.add(uri(context, note.videoInfo.cover.uri, note.videoInfo.cover.file));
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

    private static Uri uri(Context context, Uri uri, File file) {
        if (file == null) {
            return uri;
        }
        File copy = new File(config.cacheDirPath, file.getName());
        try {
            copy.getParentFile().mkdirs();
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return null;
        }
        return FileProvider.getUriForFile(context, config.fileProviderAuthority, copy);
    }
}
