/*
 * Bridges the live SDK to whichever of three game-login SDK variants is on the classpath (V3, V5,
 * or the ITOP/PIX line), reaching them only through reflection so none is a compile-time
 * dependency. Each public method tries the variants in a fixed order, V3 then V5 then PIX, and a
 * failed lookup or call in one variant moves on to the next. getMsdkUrl and getMsdkParam share the
 * static LOCAL_MSDK_PARAM: getMsdkParam fills it from an outside value when no SDK yields one, and
 * getMsdkUrl appends it afterwards. The share methods first turn remote images into a local PNG or
 * raw bytes via downloadImage or an inline fetch, then hand them to the SDK.
 */
package com.tencent.estv.livesdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.estv.livesdk.gameproc.callmethod.MidasParam;
import com.tencent.estv.shadow.common.whitelist.LocalSwitchBean;
import com.tencent.estv.ves.utils.L;
import com.tencent.estv.ves.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MSDKUtil {
    private static final String LOG_TAG = "livesdk_MSDKUtil";
    /**
     * Fallback query string, read by getMsdkUrl when no SDK variant returns an encoded URL;
     * written only by getMsdkParam, and it keeps its value for the rest of the process.
     */
    private static String LOCAL_MSDK_PARAM = "";

    /**
     * Fetches imageURL, decodes it as a bitmap and re-encodes it as PNG into <external files
     * dir>/Box/ShareImage.png, returning that file's absolute path. Every call writes the same
     * file name, so each download replaces the previous one. Any failure, including a stream that
     * does not decode (a null bitmap makes compress throw), is logged and turns into "", which
     * callers pass on unchanged.
     */
    private static String downloadImage(Context context, String imageURL) {
        try {
            URL url = new URL(imageURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            Bitmap bitmap;
            try {
                connection.setRequestProperty("Accept", "*/*");
                // Connect timeout is 10 s and read timeout 40 s, longer than the 2 s used for the
                // mini-app thumbnail fetch in shareMiniApp.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(40000);
                InputStream is = connection.getInputStream();
                BitmapFactory bf = new BitmapFactory();
                bitmap = bf.decodeStream(is);

                is.close();
            } finally {
                // Disconnects in finally so the connection is released even when reading or
                // decoding throws; the bitmap is already in memory by the time the file is
                // written.
                connection.disconnect();
            }

            File dir = new File(context.getExternalFilesDir(null), "Box");
            dir.delete();
            // The PNG is written only if the directory exists or can be created; otherwise the
            // method returns "" without writing anything.
            if(dir.exists() || dir.mkdir()) {
                String fileName = "ShareImage.png";
                File file = new File(dir, fileName);
                FileOutputStream out = new FileOutputStream(file);
                try {
                    // Quality 100 is passed, but the PNG format is lossless.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }
                return file.getAbsolutePath();
            }
            return "";
        } catch (Exception e) {
            L.e("ShareFunc", "download image error : " + e.getMessage());
            return "";
        }
    }

    /**
     * Declaration order is the probe order, because getMsdkUrl walks values(): V3 first, then V5,
     * then ITOP. Each constant holds the class to load, the static one-String-argument method that
     * encodes a URL, and a label used only in log lines.
     */
    private enum MSDKVersion {
        V3("com.tencent.msdk.api.WGPlatform", "WGGetEncodeUrl", "V3版本"),
        V5("com.tencent.gcloud.msdk.api.webview.MSDKWebView", "getEncodeUrl", "V5版本"),
        ITOP("com.itop.gcloud.msdk.api.webview.MSDKWebView", "getEncodeUrl", "PIX版本");

        private final String className;
        private final String methodName;
        private final String versionName;

        MSDKVersion(String className, String methodName, String versionName) {
            this.className = className;
            this.methodName = methodName;
            this.versionName = versionName;
        }
    }

    /**
     * Loads the variant's class and calls its static encoder with url (null receiver). Every
     * reflection failure propagates to the caller, which treats it as "this variant is absent" and
     * tries the next one.
     */
    private static String getEncodedUrl(MSDKVersion version, String url) throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> clazz = Class.forName(version.className);
        Method method = clazz.getDeclaredMethod(version.methodName, String.class);
        return (String) method.invoke(null, url);
    }

    /**
     * Returns the first non-empty encoded URL among the variants. If none gives one, the method
     * falls back to url plus LOCAL_MSDK_PARAM, when that is set. If neither applies, it returns
     * the last value held, which may be "" or whatever an SDK returned.
     */
    public static String getMsdkUrl(String url) {
        String encodeMsdkUrl = "";

        for (MSDKVersion version : MSDKVersion.values()) {
            try {
                // A variant that throws leaves encodeMsdkUrl at the value from the previous
                // attempt, so the check after the loop sees the last result that did not throw.
                encodeMsdkUrl = getEncodedUrl(version, url);
                L.d(LOG_TAG, version.versionName + ": " + encodeMsdkUrl);
                if (StringUtils.isNotEmpty(encodeMsdkUrl)) {
                    return encodeMsdkUrl;
                }
            } catch (Exception e) {
                L.d(LOG_TAG, "尝试" + version.versionName + "失败: " + e.getMessage());
            }
        }

        if(StringUtils.isNullOrEmpty(encodeMsdkUrl) && StringUtils.isNotEmpty(LOCAL_MSDK_PARAM)) {
            String urltemp = null;
            if("?".equals(url.substring(url.length() - 1))) {
                urltemp = url + LOCAL_MSDK_PARAM;
            } else{
                urltemp = url.contains("?") ? (url + "&" + LOCAL_MSDK_PARAM) : (url + "?" + LOCAL_MSDK_PARAM);
            }
            encodeMsdkUrl = urltemp;
        }

        return encodeMsdkUrl;
    }

    /**
     * Returns only the query part the SDK would add, by encoding a fixed base URL ending in "?"
     * and deleting that base from the result. If nothing is left, it takes
     * localSwitchBean.msdkParam and stores it in LOCAL_MSDK_PARAM for later getMsdkUrl calls. Once
     * LOCAL_MSDK_PARAM is set, a later call with no SDK gets base+LOCAL_MSDK_PARAM back from
     * getMsdkUrl, strips it back to LOCAL_MSDK_PARAM, and ignores the bean's value.
     */
    public static String getMsdkParam(LocalSwitchBean localSwitchBean) {
        String msdkURL = "https://estv.tencent.com/?";
        msdkURL = MSDKUtil.getMsdkUrl(msdkURL).replace(msdkURL, "");
        if(StringUtils.isNullOrEmpty(msdkURL)) {
            msdkURL = localSwitchBean.msdkParam;
            L.d("livesdk_getMsdkParams", "外部设置:" + msdkURL);
            LOCAL_MSDK_PARAM = msdkURL;
        }
        // The bean's msdkParam is cleared on every call, whether or not it was used, so each value
        // it carries is read at most once.
        localSwitchBean.msdkParam = null;
        return msdkURL;
    }

    /**
     * Gathers openId, openKey, pf and pfKey for payment from the first login variant that
     * succeeds. All three attempts write into the same MidasParam, so fields set before an
     * exception in one attempt stay in place when the next attempt runs. Only the V3 path sets
     * isV3. The PIX path always returns the object, even if it is partly or wholly empty.
     */
    public static MidasParam getMidasParam() {

        MidasParam midasParam = new MidasParam();
        try {
            L.i("livesdk_getMidasParam", "getMidasParam info v3");

            // V3 pattern: create an empty LoginRet, pass it to the static WGGetLoginRecord to be
            // filled in, then read its public fields.
            Class<?> loginRet = Class.forName("com.tencent.msdk.api.LoginRet");
            Object loginRetInstance = loginRet.newInstance();
            //WGPlatform
            Class<?> platform = Class.forName("com.tencent.msdk.api.WGPlatform");
            Method getLoginRecord = platform.getDeclaredMethod("WGGetLoginRecord", loginRet);

            getLoginRecord.invoke(null, loginRetInstance);
            Field open_id = loginRet.getField("open_id");
            Field loginRetPlatFormStr = loginRet.getField("platform");
            midasParam.openId = (String) open_id.get(loginRetInstance);
            L.i("livesdk_getMidasParam", "getMidasParam info v3 openid " + midasParam.openId);

            Method getTokenByType_method = loginRet.getDeclaredMethod("getTokenByType", int.class);
            // Maps the V3 login platform to a token type: platform 2 reads token type 2 and
            // platform 1 reads token type 3. Any other platform leaves openKey as it was.
            int loginPlatformStr = (Integer) loginRetPlatFormStr.get(loginRetInstance);
            if (loginPlatformStr == 2) {
                midasParam.openKey = (String) getTokenByType_method.invoke(loginRetInstance, 2);
            } else if (loginPlatformStr == 1) {
                midasParam.openKey = (String) getTokenByType_method.invoke(loginRetInstance, 3);
            }
            L.i("livesdk_getMidasParam", "getMidasParam info v3 openKey " + midasParam.openKey);

            //WGGetPf
            Method getPf = platform.getDeclaredMethod("WGGetPf", String.class);
            // WGGetPf is called with an empty string argument.
            midasParam.pf = (String) getPf.invoke(null, "");
            L.i("livesdk_getMidasParam", "getMidasParam info v3 pf " + midasParam.pf);
            //WGGetPfKey
            Method getPfKey = platform.getDeclaredMethod("WGGetPfKey");
            midasParam.pfKey = (String) getPfKey.invoke(null);
            L.i("livesdk_getMidasParam", "getMidasParam info v3 pfKey " + midasParam.pfKey);

            // Returning here skips the V5 and PIX attempts.
            midasParam.isV3 = true;
            return midasParam;
        } catch (Exception e) {

        }

        try {
            L.i("livesdk_getMidasParam", "getMidasParam info v5");

            // V5 pattern: the static getLoginRet returns a populated login result, whose declared
            // fields are read directly.
            Class<?> msdklogin = Class.forName("com.tencent.gcloud.msdk.api.login.MSDKLogin");
            Method getLoginRet = msdklogin.getDeclaredMethod("getLoginRet");
            Object loginret = getLoginRet.invoke(null);
            Class<?> msdkLoginRet = Class.forName("com.tencent.gcloud.msdk.api.login.MSDKLoginRet");

            //openID
            Field mSDKLoginRet_openID = msdkLoginRet.getDeclaredField("openID");
            //pf
            Field mSDKLoginRet_pf = msdkLoginRet.getDeclaredField("pf");
            //pfkey
            Field mSDKLoginRet_pfKey = msdkLoginRet.getDeclaredField("pfKey");
            //如果微信登陆需要使用token字段，如果是QQ登陆，需要使用channelInfo的payToken字段

            midasParam.openId = (String) mSDKLoginRet_openID.get(loginret);
            L.i("livesdk_getMidasParam", "getMidasParam info v5 openId " + midasParam.openId);

            midasParam.pf = (String) mSDKLoginRet_pf.get(loginret);
            L.i("livesdk_getMidasParam", "getMidasParam info v5 pf " + midasParam.pf);

            midasParam.pfKey = (String) mSDKLoginRet_pfKey.get(loginret);
            L.i("livesdk_getMidasParam", "getMidasParam info v5 pfKey " + midasParam.pfKey);

            //platform 是登陆渠道关键字信息
            Field platform_field = msdkLoginRet.getDeclaredField("channel");
            // The channel is compared in lowercase, so "WeChat" and "wechat" both match. A null
            // channel, or any other value, leaves openKey untouched but still returns the object.
            String loginRetPlatFormStr = (String) platform_field.get(loginret);
            if (loginRetPlatFormStr != null) {
                loginRetPlatFormStr = loginRetPlatFormStr.toLowerCase();
                if (loginRetPlatFormStr.equals("wechat")) {
                    Field accessToken = msdkLoginRet.getDeclaredField("token");
                    midasParam.openKey = (String) accessToken.get(loginret);
                } else if (loginRetPlatFormStr.equals("qq")) {
                    Field channelInfo = msdkLoginRet.getDeclaredField("channelInfo");
                    String chanelInfoStr = (String) channelInfo.get(loginret);
                    // For the "qq" channel, the pay token sits inside the channelInfo JSON string.
                    // optString gives "" when the key is absent, and unparsable JSON throws, which
                    // moves on to the PIX attempt.
                    JSONObject jsonObject = new JSONObject(chanelInfoStr);
                    midasParam.openKey = jsonObject.optString("pay_token");
                } else {
                    L.i("livesdk_getMidasParam", "getMidasParam info v5 openKey is null");
                }
                L.i("livesdk_getMidasParam", "getMidasParam info v5 openKey " + midasParam.openKey);
            } else {
                L.i("livesdk_getMidasParam", "getMidasParam info v5 loginRetPlatFormStr is null");
            }
            // Returns even when openKey was not found, so PIX is tried only if something above
            // threw.
            return midasParam;
        } catch (Exception e) {

        }

        try {
            L.i("livesdk_getMidasParam", "getMidasParam info pix");

            // Same steps as the V5 attempt, run against the com.itop package; this is the last
            // resort, so its failure is only logged.
            Class<?> msdklogin = Class.forName("com.itop.gcloud.msdk.api.login.MSDKLogin");
            Method getLoginRet = msdklogin.getDeclaredMethod("getLoginRet");
            Object loginret = getLoginRet.invoke(null);
            Class<?> msdkLoginRet = Class.forName("com.itop.gcloud.msdk.api.login.MSDKLoginRet");

            //openID
            Field mSDKLoginRet_openID = msdkLoginRet.getDeclaredField("openID");
            //pf
            Field mSDKLoginRet_pf = msdkLoginRet.getDeclaredField("pf");
            //pfkey
            Field mSDKLoginRet_pfKey = msdkLoginRet.getDeclaredField("pfKey");
            //如果微信登陆需要使用token字段，如果是QQ登陆，需要使用channelInfo的payToken字段

            midasParam.openId = (String) mSDKLoginRet_openID.get(loginret);
            L.i("livesdk_getMidasParam", "getMidasParam info pix openId: " + midasParam.openId);

            midasParam.pf = (String) mSDKLoginRet_pf.get(loginret);
            L.i("livesdk_getMidasParam", "getMidasParam info pix pf: " + midasParam.pf);

            midasParam.pfKey = (String) mSDKLoginRet_pfKey.get(loginret);
            L.i("livesdk_getMidasParam", "getMidasParam info pix pfKey: " + midasParam.pfKey);

            //platform 是登陆渠道关键字信息
            Field platform_field = msdkLoginRet.getDeclaredField("channel");
            String loginRetPlatFormStr = (String) platform_field.get(loginret);
            if (loginRetPlatFormStr != null) {
                loginRetPlatFormStr = loginRetPlatFormStr.toLowerCase();
                if (loginRetPlatFormStr.equals("wechat")) {
                    Field accessToken = msdkLoginRet.getDeclaredField("token");
                    midasParam.openKey = (String) accessToken.get(loginret);
                } else if (loginRetPlatFormStr.equals("qq")) {
                    Field channelInfo = msdkLoginRet.getDeclaredField("channelInfo");
                    String chanelInfoStr = (String) channelInfo.get(loginret);
                    JSONObject jsonObject = new JSONObject(chanelInfoStr);
                    midasParam.openKey = jsonObject.optString("pay_token");
                } else {
                    L.i("livesdk_getMidasParam", "getMidasParam info pix openKey is null");
                }
                L.i("livesdk_getMidasParam", "getMidasParam info pix openKey: " + midasParam.openKey);
            } else {
                L.i("livesdk_getMidasParam", "getMidasParam info pix loginRetPlatFormStr is null");
            }

        } catch (Exception e) {
            L.e("livesdk_getMidasParam", "getMidasParam error: " + e.getMessage());
        }
        return midasParam;
    }

    /**
     * Downloads pic to a local PNG first, then shares that path through the first variant that
     * works. platform picks the channel: 1 means QQ; on V3, 2 means WeChat, and on V5/PIX any
     * value other than 1 means WeChat. type picks the scene: 1 means QZone/Timeline or the "share"
     * method, and 2 means Session; on V5/PIX any other value means "sendMessage". A failed
     * download still goes ahead with an empty path.
     */
    public static void sharePicture(Context context, String pic, int platform, int type) {

        L.d("livesdk_sharePicture", "picture ： " + pic + "   type:" + platform + "    scene:" + type);
        String realImgPath = MSDKUtil.downloadImage(context, pic);

        //V3
        try {
            L.d("livesdk_sharePicture", "V3版本:" + realImgPath);
            // Once the V3 class loads, the method returns from this block whatever platform is, so
            // V5 and PIX run only when a V3 lookup or call throws.
            Class<?> clazz = Class.forName("com.tencent.msdk.api.WGPlatform");
            if (platform == 1) {
                Class<?> eQQScene = Class.forName("com.tencent.msdk.api.eQQScene");
                Object sceneEnum = null;

                //分享至qq 需要处理好场景
                for (Object item : eQQScene.getEnumConstants()) {
                    if (type == 1 && item.toString().contains("QQScene_QZone")) {
                        sceneEnum = item;
                    }
                    if (type == 2 && item.toString().contains("QQScene_Session")) {
                        sceneEnum = item;
                    }
                }

                Method WGSendToQQWithPhoto = clazz.getDeclaredMethod("WGSendToQQWithPhoto", eQQScene, String.class);
                WGSendToQQWithPhoto.invoke(null, sceneEnum, realImgPath);
                return;
            }

            if (platform == 2) {
                Class<?> eWechatScene = Class.forName("com.tencent.msdk.api.eWechatScene");
                Object sceneEnum = null;
                for (Object item : eWechatScene.getEnumConstants()) {
                    if (type == 1 && item.toString().contains("WechatScene_Timeline")) {
                        sceneEnum = item;
                    }
                    if (type == 2 && item.toString().contains("WechatScene_Session")) {
                        sceneEnum = item;
                    }
                }


                Method WGSendToWeixinWithPhotoPath = clazz.getDeclaredMethod("WGSendToWeixinWithPhotoPath", eWechatScene, String.class, String.class, String.class, String.class);
                // Passes a fixed media tag string plus the image path; the last two String
                // arguments are sent empty.
                WGSendToWeixinWithPhotoPath.invoke(null, sceneEnum, "WGSendToWeixinWithPhoto", realImgPath, "", "");
                return;
            }
            return;
        } catch (Exception e) {

        }

        //V5
        try {
            L.d("livesdk_sharePicture", "V5版本:" + realImgPath);
            Class<?> msdkFriendReqInfo = Class.forName("com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo");
            Object fridendreqInfo = msdkFriendReqInfo.newInstance();

            Field imgField = msdkFriendReqInfo.getField("FRIEND_REQ_IMG");
            Field typeField = msdkFriendReqInfo.getField("type");
            // Copies the class's FRIEND_REQ_IMG constant into the request's type field, marking
            // the request as an image share.
            typeField.set(fridendreqInfo, imgField.get(msdkFriendReqInfo));

            Field imagePath = msdkFriendReqInfo.getField("imagePath");
            imagePath.set(fridendreqInfo, realImgPath);

            // Channel and method are chosen by string, so the same request object serves both
            // channels.
            String chlStr = platform == 1 ? "QQ" : "WeChat";
            String methodName = type == 1 ? "share" : "sendMessage";

            Class<?> msdkFriend = Class.forName("com.tencent.gcloud.msdk.api.friend.MSDKFriend");
            Method method = msdkFriend.getDeclaredMethod(methodName, msdkFriendReqInfo, String.class);
            method.invoke(null, fridendreqInfo, chlStr);
            L.d("livesdk_getMsdkParams", "V5版本:" + realImgPath);
            return;
        } catch (Exception e) {

        }

        //PIX
        try {
            L.i("livesdk_sharePicture", "PIX版本: " + realImgPath);
            Class<?> msdkFriendReqInfo = Class.forName("com.itop.gcloud.msdk.api.friend.MSDKFriendReqInfo");
            Object fridendreqInfo = msdkFriendReqInfo.newInstance();

            Field imgField = msdkFriendReqInfo.getField("FRIEND_REQ_IMG");
            Field typeField = msdkFriendReqInfo.getField("type");
            typeField.set(fridendreqInfo, imgField.get(msdkFriendReqInfo));

            Field imagePath = msdkFriendReqInfo.getField("imagePath");
            imagePath.set(fridendreqInfo, realImgPath);

            String chlStr = platform == 1 ? "QQ" : "WeChat";
            String methodName = type == 1 ? "share" : "sendMessage";

            Class<?> msdkFriend = Class.forName("com.itop.gcloud.msdk.api.friend.MSDKFriend");
            Method method = msdkFriend.getDeclaredMethod(methodName, msdkFriendReqInfo, String.class);
            method.invoke(null, fridendreqInfo, chlStr);
            L.i("livesdk_sharePicture", "PIX版本: " + realImgPath);
        } catch (Exception e) {
            L.e("livesdk_sharePicture", "sharePicture error : " + e.getMessage());
        }
    }

    /**
     * Shares a mini-app card using the same variant order and channel/scene meanings as
     * sharePicture. The thumbnail is handled differently per path: V3 QQ downloads it to a local
     * file, V3 WeChat fetches it into PNG bytes, and V5/PIX pass thumbUrl straight through as
     * thumbPath.
     */
    public static void shareMiniApp(Context context, int channel, int scene, String title, String desc, String thumbUrl, String link,
                                    String miniAppId, String miniPath) {

        L.d("livesdk_shareMiniApp", "   type:" + channel + "    scene:" + scene);
        //V3
        try {
            L.d("livesdk_shareMiniApp", "V3版本");
            Class<?> clazz = Class.forName("com.tencent.msdk.api.WGPlatform");
            if (channel == 1) {
                Class<?> eQQScene = Class.forName("com.tencent.msdk.api.eQQScene");
                Object sceneEnum = null;
                for (Object item : eQQScene.getEnumConstants()) {
                    if (scene == 1 && item.toString().contains("QQScene_QZone")) {
                        sceneEnum = item;
                    }
                    if (scene == 2 && item.toString().contains("QQScene_Session")) {
                        sceneEnum = item;
                    }
                }

                // The download happens only on the QQ branch; a failure yields "" as the thumbnail
                // path.
                String thumbPath = MSDKUtil.downloadImage(context, thumbUrl);

                Method WGSendToQQWithMiniApp = clazz.getDeclaredMethod("WGSendToQQWithMiniApp",
                        eQQScene, String.class, String.class, String.class, String.class,
                        int.class, String.class, String.class, int.class);
                WGSendToQQWithMiniApp.invoke(null, sceneEnum, title, desc, link, thumbPath,
                        0, miniAppId, miniPath, 0);
                return;
            }

            if (channel == 2) {
                // This fetch uses its own 2 s connect and read timeouts and keeps the image in
                // memory instead of writing the shared file.
                HttpURLConnection conn = (HttpURLConnection) new URL(thumbUrl).openConnection();
                Bitmap bitmap;
                try {
                    conn.setConnectTimeout(2 * 1000);
                    conn.setReadTimeout(2 * 1000);
                    InputStream is = conn.getInputStream();

                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                } finally {
                    conn.disconnect();
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The whole PNG byte array and its length both go to the SDK; an undecodable
                // thumbnail gives a null bitmap, and the throw falls through to the V5 attempt.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] imageData = baos.toByteArray();

                Class<?> eWechatScene = Class.forName("com.tencent.msdk.api.eWechatScene");
                Object sceneEnum = null;
                for (Object item : eWechatScene.getEnumConstants()) {
                    if (scene == 1 && item.toString().contains("WechatScene_Timeline")) {
                        sceneEnum = item;
                    }
                    if (scene == 2 && item.toString().contains("WechatScene_Session")) {
                        sceneEnum = item;
                    }
                }

                Method WGSendToWXWithMiniApp = clazz.getDeclaredMethod("WGSendToWXWithMiniApp",
                        eWechatScene, String.class, String.class, byte[].class, int.class,
                        String.class, String.class, String.class, boolean.class, String.class, String.class);
                WGSendToWXWithMiniApp.invoke(null, sceneEnum, title, desc, imageData, imageData.length, link,
                        miniAppId, miniPath, false, "", "");

                // The stream is closed and the bitmap recycled only after the invoke succeeds; an
                // exception above skips these lines.
                baos.close();
                bitmap.recycle();
            }
            // Reached for any channel, including values other than 1 or 2, so V5 and PIX are
            // skipped whenever the V3 class loads and nothing throws.
            return;
        } catch (Exception e) {

        }

        try {
            L.d("livesdk_shareMiniApp", "V5版本");
            Class<?> msdkFriendReqInfo = Class.forName("com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo");
            Object fridendreqInfo = msdkFriendReqInfo.newInstance();

            Field miniAppField = msdkFriendReqInfo.getField("FRIEND_REQ_MINI_APP");
            Field typeField = msdkFriendReqInfo.getField("type");
            // typeField is reused as a holder for each field in turn; this first write sets the
            // request type to the class's mini-app constant.
            typeField.set(fridendreqInfo, miniAppField.get(msdkFriendReqInfo));

            typeField = msdkFriendReqInfo.getField("title");
            typeField.set(fridendreqInfo, title);

            typeField = msdkFriendReqInfo.getField("desc");
            typeField.set(fridendreqInfo, desc);

            typeField = msdkFriendReqInfo.getField("thumbPath");
            typeField.set(fridendreqInfo, thumbUrl);

            typeField = msdkFriendReqInfo.getField("link");
            typeField.set(fridendreqInfo, link);

            // The extra JSON differs by channel: QQ gets the app id, path, web page URL and
            // program type 3, while every other channel gets the app id, a media tag and program
            // type 0.
            JSONObject extraJson = new JSONObject();
            if (channel == 1) {
                extraJson.put("mini_appid", miniAppId);
                extraJson.put("mini_path", miniPath);
                extraJson.put("mini_webpage_url", link);
                extraJson.put("mini_program_type", 3);
            } else {
                extraJson.put("weapp_id", miniAppId);
                extraJson.put("media_tag_name", "WGSendToWXWithMiniApp");
                extraJson.put("mini_program_type", 0);
            }
            typeField = msdkFriendReqInfo.getField("extraJson");
            // The SDK field holds the JSON as a string, not as a JSONObject.
            typeField.set(fridendreqInfo, extraJson.toString());

            String chlStr = channel == 1 ? "QQ" : "WeChat";
            String methodName = scene == 1 ? "share" : "sendMessage";

            Class<?> msdkFriend = Class.forName("com.tencent.gcloud.msdk.api.friend.MSDKFriend");
            Method method = msdkFriend.getDeclaredMethod(methodName, msdkFriendReqInfo, String.class);
            method.invoke(null, fridendreqInfo, chlStr);
            return;
        } catch (Exception e) {
        }

        //PIX
        try {
            L.i("livesdk_shareMiniApp", "PIX版本");
            // The final fallback mirrors the V5 block against the com.itop package; only here is a
            // failure logged.
            Class<?> msdkFriendReqInfo = Class.forName("com.itop.gcloud.msdk.api.friend.MSDKFriendReqInfo");
            Object fridendreqInfo = msdkFriendReqInfo.newInstance();

            Field miniAppField = msdkFriendReqInfo.getField("FRIEND_REQ_MINI_APP");
            Field typeField = msdkFriendReqInfo.getField("type");
            typeField.set(fridendreqInfo, miniAppField.get(msdkFriendReqInfo));

            typeField = msdkFriendReqInfo.getField("title");
            typeField.set(fridendreqInfo, title);

            typeField = msdkFriendReqInfo.getField("desc");
            typeField.set(fridendreqInfo, desc);

            typeField = msdkFriendReqInfo.getField("thumbPath");
            typeField.set(fridendreqInfo, thumbUrl);

            typeField = msdkFriendReqInfo.getField("link");
            typeField.set(fridendreqInfo, link);

            JSONObject extraJson = new JSONObject();
            if (channel == 1) {
                extraJson.put("mini_appid", miniAppId);
                extraJson.put("mini_path", miniPath);
                extraJson.put("mini_webpage_url", link);
                extraJson.put("mini_program_type", 3);
            } else {
                extraJson.put("weapp_id", miniAppId);
                extraJson.put("media_tag_name", "WGSendToWXWithMiniApp");
                extraJson.put("mini_program_type", 0);
            }
            typeField = msdkFriendReqInfo.getField("extraJson");
            typeField.set(fridendreqInfo, extraJson.toString());

            String chlStr = channel == 1 ? "QQ" : "WeChat";
            String methodName = scene == 1 ? "share" : "sendMessage";

            Class<?> msdkFriend = Class.forName("com.itop.gcloud.msdk.api.friend.MSDKFriend");
            Method method = msdkFriend.getDeclaredMethod(methodName, msdkFriendReqInfo, String.class);
            method.invoke(null, fridendreqInfo, chlStr);
        } catch (Exception e) {
            L.e("livesdk_shareMiniApp", "shareMiniApp error: " + e.getMessage());
        }
    }
}
