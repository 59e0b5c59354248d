/*
 * Base class for social-sharing back ends that turns local media paths into content URIs another
 * app can read. The constructor stores the activity and its application context, then calls the
 * subclass's initSDK. convertToProvider and convertToProviderUri both go through
 * convertToProviderImpl. That method copies a local file into the external cache folder
 * QDShareData and gets a FileProvider URI from getFileUri, which also hands the URI to the
 * subclass's setProviderPermission. Share results go back to native code through the static native
 * onShareReturn.
 */
package com.tencent.quantum;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.bytedance.sdk.open.aweme.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class SocialAbility {
    Context context = null;
    Activity activity = null;
    
	// send failed code
    public static final int SHARESOCIAL_ERR_NOT_IMP        =  1;
    public static final int SHARESOCIAL_ERR_NOT_INSTALL    =  2;
    public static final int SHARESOCIAL_ERR_SDK_INTERNAL   =  3;
    public static final int SHARESOCIAL_ERR_NOT_SUPPORT    =  4;
    public static final int SHARESOCIAL_ERR_ASSET_ERROR    =  5;
    public static final int SHARESOCIAL_ERR_SEND_FAILED    =  6;
    public static final int SHARESOCIAL_ERR_USER_CANCEL    =  7;
    public static final int SHARESOCIAL_ERR_AUTH           =  8;
    public static final int SHARESOCIAL_ERR_NETWORK        =  9;

    // sent type
    public static final int SHARE_IMAGE				=  1;
    public static final int SHARE_ALBUM				=  2;
    public static final int SHARE_VIDEO				=  3;
    public static final int SHARE_MIX				=  4;

    /**
     * SUCCESS is 0, while every failure code and every media type is 1 or more; failure codes and
     * media types overlap numerically, so a value's meaning depends on which parameter carries it.
     */
    public static final int SUCCESS				    =  0;

    public static final String LOG_TAG = "QD_SOCIAL_ABLITIES";

	public SocialAbility(Activity InActivity, boolean enableLog) {
		activity = InActivity;
		// context must be assigned before initSDK below, since XhsAbility's initSDK reads it to
		// build its provider authority and cache path.
		context = InActivity.getApplicationContext();
		initSDK(enableLog);
	}

    public abstract void initSDK(boolean enableLog);
    public abstract int share(String mediaPath, int mediaType, String title, String desc, String extra, String openAppId, String coverPath);
    public abstract void setProviderPermission(Uri uri);
    /**
     * An empty path gives an empty string without touching any files; a null path throws
     * NullPointerException.
     */
    public String convertToProvider(String path)
    {
        if(path.isEmpty())
            return "";
        else
            return convertToProviderImpl(path).toString();
    }

    /**
     * HTTP(S) paths are returned parsed and unchanged; any other path is copied to a new temp file
     * on every call, and IO failures while creating or copying are rethrown as RuntimeException.
     */
    public Uri convertToProviderImpl(String path)
    {
        if(isHTTP(path))
            return Uri.parse(path);
        // The suffix is the text after the last dot in the file name, so "/sdcard/p.png" gives a
        // temp file ending in ".png".
        String fileName = new File(path).getName();
        String suffixName = fileName.lastIndexOf('.') >= 0 ? fileName.substring(fileName.lastIndexOf('.') + 1) : "";
        File cacheDir = new File(context.getExternalCacheDir(), "/QDShareData");
        if (!cacheDir.exists()){
            cacheDir.mkdirs();
        }
        File destFile;
        try {
            // createTempFile inserts a unique generated part after "share_data_"; a name with no
            // dot, such as "clip", gives an empty suffix, so the copy ends in a bare dot.
            destFile = File.createTempFile("share_data_", "." + suffixName, cacheDir);
            destFile.deleteOnExit();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try (FileInputStream in = new FileInputStream(new File(path)); FileOutputStream out = new FileOutputStream(destFile)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }

        Uri result = getFileUri(context, destFile);
        LogUtils.i(LOG_TAG, "convert uri from " + path + " to " + result);
        return result;
    }

    public Uri convertToProviderUri(String path)
    {
        return convertToProviderImpl(path);
    }

    /**
     * XhsAbility passes SUCCESS or a SHARESOCIAL_ERR_ code as type and the share SDK's raw code as
     * errorCode.
     */
    public static native void onShareReturn(boolean isSuccess, int type, int errorCode);

    /**
     * The file must lie under a path configured for this authority, or getUriForFile throws
     * IllegalArgumentException.
     */
    public Uri getFileUri(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
        setProviderPermission(uri);
        return uri;
    }

    protected boolean isHTTP(String path)
    {
        if(path.startsWith("http://") || path.startsWith("https://"))
            return true;
        return false;
    }
}
