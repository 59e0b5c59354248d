/*
 * Sharing back end that builds a note for the share SDK from a title, a description, "#"-separated
 * topics and one media item, then hands the note to the SDK. initSDK runs from the SocialAbility
 * constructor. It registers the app with the same provider authority and QDShareData folder that
 * SocialAbility uses, and installs a callback that maps SDK results onto SocialAbility codes.
 * share reports some failures at once, through both onShareReturn and its return value. Once
 * shareNote is called, the outcome arrives later through that callback.
 */
package com.tencent.quantum;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xingin.xhssharesdk.XhsShareSdkTools;
import com.xingin.xhssharesdk.callback.XhsShareCallback;
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback;
import com.xingin.xhssharesdk.core.XhsShareSdk;
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig;
import com.xingin.xhssharesdk.model.sharedata.XhsImageInfo;
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean;
import com.xingin.xhssharesdk.model.sharedata.XhsNote;
import com.xingin.xhssharesdk.model.sharedata.XhsVideoInfo;
import com.xingin.xhssharesdk.model.sharedata.XhsVideoResourceBean;

import java.util.ArrayList;
import java.util.List;

public class XhsAbility extends SocialAbility {
    public static final String LOG_TAG = "QD_XHS_ABLITIES";

    public XhsAbility(Activity InActivity, boolean enableLog)
    {
        super(InActivity, enableLog);
    }

    @Override
    public void initSDK(boolean enableLog) {
        XhsShareGlobalConfig globalConfig = new XhsShareGlobalConfig()
                .setEnableLog(enableLog)
                .setClearCacheWhenShareComplete(true);
        XhsShareRegisterCallback callbackRegister = new XhsShareRegisterCallback() {
            @Override
            public void onSuccess() {
                Log.i(LOG_TAG, "register success");
            }

            @Override
            public void onError(int errorCode, String errorMsg, @Nullable Exception exception) {
                Log.e(LOG_TAG, "register FAILED! " + "errorCode: " + errorCode + "errorMsg: " + errorMsg + "exception: " + exception);
            }
        };
        String appID = "YOUR_XHS_APP_KEY";
        // Must equal the authority that SocialAbility.getFileUri uses, because the URIs that
        // method produces are what share passes to the SDK.
        String filePvdAuth = context.getPackageName() + ".fileProvider";
        globalConfig.setFileProviderAuthority(filePvdAuth);
        // This is the folder that convertToProviderImpl copies local media into, so the SDK's
        // cache and the temporary share copies share one directory.
        globalConfig.setCacheDirPath(context.getExternalCacheDir() + "/QDShareData");
        // The registration outcome is only logged; share does not check it before calling
        // shareNote.
        XhsShareSdk.registerApp(context, appID, globalConfig, callbackRegister);
        XhsShareSdk.setShareCallback(new XhsShareCallback() {
            @Override
            public void onSuccess(String sessionID) {
                Log.i(LOG_TAG, "Share Success!");
                // Success is reported with type SUCCESS and errorCode 0.
                onShareReturn(true, SocialAbility.SUCCESS, 0);
            }

            /**
             * share FAILED callback
             * @param sessionID see {@link #onSuccess(String)}, {@link #onError(String, int, String, Throwable)}
             * @param newErrorCode see {@link #onError(String, int, String, Throwable)}
             * @param oldErrorCode see {@link #onError(String, int, String, Throwable)}
             * @param errorMsg see {@link #onError(String, int, String, Throwable)}
             * @param e see {@link #onError(String, int, String, Throwable)}
             */
            @Override
            public void onError2(@NonNull String sessionID,
                                 int newErrorCode,
                                 @Deprecated int oldErrorCode,
                                 @NonNull String errorMsg,
                                 @Nullable Throwable e) {
                Log.e(LOG_TAG, "Share FAILED! " +
                        "\nsessionID: " + sessionID +
                        "\nnewErrorCode: " + newErrorCode +
                        "\noldErrorCode: " + oldErrorCode +
                        "\nerrorMsg: " + errorMsg +
                        "\nexception: " + e);
                // Maps newErrorCode to a SocialAbility category passed as type, always forwarding
                // the raw code as errorCode; for example, -20100003 becomes
                // SHARESOCIAL_ERR_ASSET_ERROR with errorCode -20100003. -20400004 is reported as
                // success, and any code not listed falls through to SHARESOCIAL_ERR_SDK_INTERNAL.
                if(newErrorCode == -20100001)
                    onShareReturn(false, SocialAbility.SHARESOCIAL_ERR_NOT_INSTALL, newErrorCode);
                else if (newErrorCode == -20100003 || newErrorCode == -20100004 || newErrorCode == -20100005)
                    onShareReturn(false, SocialAbility.SHARESOCIAL_ERR_ASSET_ERROR, newErrorCode);
                else if (newErrorCode == -20400004)
                    onShareReturn(true, SocialAbility.SUCCESS, newErrorCode);
                else if (newErrorCode == -20100002)
                    onShareReturn(false, SocialAbility.SHARESOCIAL_ERR_NOT_SUPPORT, newErrorCode);
                else if (newErrorCode == -20400003)
                    onShareReturn(false, SocialAbility.SHARESOCIAL_ERR_USER_CANCEL, newErrorCode);
                else if (newErrorCode == -20100008)
                    onShareReturn(false, SocialAbility.SHARESOCIAL_ERR_AUTH, newErrorCode);
                else
                    onShareReturn(false, SocialAbility.SHARESOCIAL_ERR_SDK_INTERNAL, newErrorCode);
            }

            @Override
            public void onError(@NonNull String sessionID, int errorCode, @NonNull String msg, @Nullable Throwable e) {

            }
        });
    }

    @Override
    public void setProviderPermission(Uri uri) {
    }

    @Override
    public int share(String srcPath, int mediaType, String title, String description, String topic, String openAppId, String coverPath) {
        // When the app is missing, the result is reported both through onShareReturn, with
        // errorCode 0, and through the return value, and no note is built.
        if (!XhsShareSdkTools.isXhsInstalled(context)) {
            Log.e(LOG_TAG, "XHS not Installed");
	        onShareReturn(false, SocialAbility.SHARESOCIAL_ERR_NOT_INSTALL, 0);
            return SocialAbility.SHARESOCIAL_ERR_NOT_INSTALL;
        }

        XhsNote note = new XhsNote();

        note.setTitle(title);
        // Topics are "#"-separated. For description "d" and topic "a#b", the parts ["a","b"] join
        // to "a #b", giving the content "d #a #b ". An empty topic leaves the description alone,
        // and a null topic throws.
        String[] topicsSplitArray = topic.split("#");
        String topics = String.join(" #", topicsSplitArray);
        String xhsContent = topic.isEmpty() ? description : description + " #" + topics + " ";
        note.setContent(xhsContent);

        // Image and album are handled the same way: a single image, given either by URL or as a
        // content URI pointing at a fresh copy of the local file.
        if (mediaType == SocialAbility.SHARE_ALBUM || mediaType == SocialAbility.SHARE_IMAGE) {
            List<XhsImageResourceBean> imageUrlList = new ArrayList<>();
            if(isHTTP(srcPath))
                imageUrlList.add(XhsImageResourceBean.fromUrl(srcPath));
            else
            {
                Uri uri = convertToProviderUri(srcPath);
                imageUrlList.add(new XhsImageResourceBean(uri));
            }
            XhsImageInfo xhsImage = new XhsImageInfo(imageUrlList);
            note.setImageInfo(xhsImage);
        }
        else if (mediaType == SocialAbility.SHARE_VIDEO) {
            XhsVideoResourceBean videoResourceBean;
            if(isHTTP(srcPath))
                videoResourceBean = XhsVideoResourceBean.fromUrl(srcPath);
            else
            {
                Uri uri = convertToProviderUri(srcPath);
                videoResourceBean = new XhsVideoResourceBean(uri);
            }
            // An empty coverPath shares the video without a cover; a null coverPath throws here.
            if(coverPath.isEmpty())
            {
                note.setVideoInfo(new XhsVideoInfo(videoResourceBean));
            } else
            {
                XhsImageResourceBean coverResourceBean;
                if(isHTTP(coverPath))
                    coverResourceBean = XhsImageResourceBean.fromUrl(coverPath);
                else
                {
                    Uri uri = convertToProviderUri(coverPath);
                    coverResourceBean = new XhsImageResourceBean(uri);
                }
                note.setVideoInfo(new XhsVideoInfo(videoResourceBean, coverResourceBean));
            }
        }
        else if (mediaType == SocialAbility.SHARE_MIX)
        {
	        // Mixed media is rejected before anything is copied or sent, with errorCode 3, and the
	        // same category is returned.
	        onShareReturn(false, SocialAbility.SHARESOCIAL_ERR_NOT_SUPPORT, 3);
        	return SocialAbility.SHARESOCIAL_ERR_NOT_SUPPORT;
        }

        // A mediaType outside the four known values reaches this call with no image or video set
        // on the note.
        XhsShareSdk.shareNote(context, note);

        // 0 only means the note was handed to the SDK; the actual outcome comes through the share
        // callback set in initSDK.
        return 0;
    }
}
