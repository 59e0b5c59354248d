/*
 * Handles a share request from the game: the JSON string passed as callId picks, through
 * shareMethod, type and scene, either a picture or mini-program share handed to MSDKUtil, or a
 * webpage share sent to QQ or WeChat. call() parses the request into the instance fields, and
 * sendToQQ and sendToWeixin then read those fields, so the helpers rely on call() having filled
 * them in the same invocation. The QQ path reaches its SDK only by reflection. The WeChat path
 * uses the OpenSDK classes directly and posts the send to the UI thread.
 */
package com.tencent.estv.livesdk.gameproc.callmethod;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.estv.livesdk.IPluginController;
import com.tencent.estv.livesdk.service.ESTPluginStarter;
import com.tencent.estv.ves.utils.L;
import com.tencent.estv.livesdk.utils.MSDKUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享
 */
public class ShareFunGameCaller extends BaseGameCaller{
    private static final String TAG = "livesdk_ShareFunGameCaller";
    /**
     * Set by call() from the request. Only 1 and 2 are acted on for webpage shares: 1 means Qzone
     * or the WeChat timeline, and 2 means QQ chat or a WeChat session.
     */
    private int scene;
    private String appid;
    private String title;
    private String summary;
    private String targetUrl;
    /**
     * Qzone gets this URL inside a string list and QQ chat gets it as a plain string. WeChat
     * downloads it as a thumbnail only when it starts with http.
     */
    private String imageUrl;

    public ShareFunGameCaller(String controllerID, IPluginController callerController) {
        super(controllerID, callerController);
    }

    @Override
    public void call(String callId, byte[] backCallData) {
        try {
            Context context = ESTPluginStarter.getInstance().getContext();
            // Without an Activity nothing is shared and no callback is sent at all, neither
            // success nor error.
            if (!(context instanceof Activity)) {
                return;
            }
            Activity activity = (Activity) context;

            // callId carries the whole request as JSON. Invalid JSON goes to the JSONException
            // branch, which reports -1. Missing keys fall back to the opt defaults: 0 for type and
            // scene, and an empty string for the text fields.
            JSONObject paramObj = new JSONObject(callId);
            int type = paramObj.optInt("type");
            // Request keys map to fields under other names: desc goes to summary, url to targetUrl
            // and imgUrl to imageUrl.
            scene = paramObj.optInt("scene");
            appid = paramObj.optString("appId");
            title = paramObj.optString("title");
            summary = paramObj.optString("desc");
            targetUrl = paramObj.optString("url");
            imageUrl = paramObj.optString("imgUrl");
            // An absent shareMethod defaults to "2". Any value other than "1" or "3" also lands in
            // the webpage branch.
            String shareMethod = paramObj.optString("shareMethod", "2");
            String miniAppAppId = paramObj.optString("miniAppAppId");
            String miniAppPath = paramObj.optString("miniAppPath");

            if ("1".equals(shareMethod)) {//分享图片路径
                MSDKUtil.sharePicture(context, imageUrl, type, scene);
            } else if ("3".equals(shareMethod)) {
                // Mini-program shares pass every text field plus the mini-program id and path,
                // while picture shares pass only imageUrl, type and scene.
                MSDKUtil.shareMiniApp(context, type, scene, title, summary, imageUrl,targetUrl, miniAppAppId, miniAppPath);
            }else {// 分享网页
                // For webpage shares, type picks the app: 1 is QQ and 2 is WeChat. Any other value
                // shares nothing but still reports success below.
                if (type == 1) { //QQ
                    sendToQQ(activity);
                } else if (type == 2){ //wx
                    sendToWeixin(activity);
                }
            }
            // Reached after every branch, so code 0 means the request was dispatched, not that the
            // share worked. Errors inside sendToQQ and sendToWeixin are only logged.
            callback(0, "");
        } catch (JSONException e) {
            L.e(TAG, "call error : " + e.getMessage());
            callback(-1, "exception:" + e.getMessage());
        }
    }

    //分享至QQ
    private void sendToQQ(final Activity activity) {
        try {
            // Any scene other than 1 or 2 returns silently, before a bundle is built.
            if (scene != 1 && scene != 2) {
                return;
            }

            final Bundle bundle = new Bundle();

            // Scene 1 wraps imageUrl in a list, which stays empty when imageUrl is empty. Scene 2
            // stores imageUrl under the same key as a plain string.
            if (scene == 1) {
                final ArrayList<String> imageArray = new ArrayList<String>();
                if (!TextUtils.isEmpty(imageUrl)) {
                    imageArray.add(imageUrl);
                }

                bundle.putInt("req_type", 1);
                bundle.putString("title", title);
                bundle.putString("summary", summary);
                bundle.putString("targetUrl", targetUrl);
                bundle.putStringArrayList("imageUrl", imageArray);

            } else {
                bundle.putInt("req_type", 1);
                bundle.putString("title", title);
                bundle.putString("summary", summary);
                bundle.putString("targetUrl", targetUrl);
                bundle.putString("imageUrl", imageUrl);
            }

            // 反射类名
            // com.tencent.tauth.Tencent
            Class<?> Tencent = null;
            // The QQ SDK is looked up by name at runtime. If it is absent, the
            // ClassNotFoundException is caught at the end of this method and only logged.
            Tencent = Class.forName("com.tencent.tauth.Tencent");
            // 反射创建Tencent
            Method createInstance = null;
            Object tencentObject = null;
            createInstance = Tencent.getDeclaredMethod("createInstance", String.class, Context.class);
            // createInstance is static, hence the null receiver. It gets the request's appid and
            // the activity.
            tencentObject = createInstance.invoke(null, appid, activity);

            if (null == tencentObject) {
                L.e(TAG, "sendToQQ tencentObject is null ");
                return;
            }

            // 反射方法
            Method setPermission = null;
            setPermission = Tencent.getDeclaredMethod("setIsPermissionGranted", Boolean.TYPE);
            setPermission.invoke(tencentObject, true);

            // 反射接口类名
            // com.tencent.tauth.IUiListener
            Class<?> IUiListener = null;
            IUiListener = Class.forName("com.tencent.tauth.IUiListener");
            
            
            // 反射接口动态代理实例对象，所有回调均忽略
            Object just = null;
            // IUiListener is also only known at runtime, so a dynamic proxy stands in for it.
            // Every callback returns null and is dropped, so share results never come back to this
            // class.
            just = Proxy.newProxyInstance(IUiListener.getClassLoader(), new Class<?>[]{IUiListener}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    return null;
                }
            });

            // Scene 1 calls shareToQzone and scene 2 calls shareToQQ, each with the bundle and
            // proxy built above.
            if (scene == 1) {

                Method shareToQzone = null;
                shareToQzone = Tencent.getDeclaredMethod("shareToQzone", Activity.class, Bundle.class, IUiListener);
                shareToQzone.invoke(tencentObject, activity, bundle, just);
            } else {
                Method shareToQQ = null;
                shareToQQ = Tencent.getDeclaredMethod("shareToQQ", Activity.class, Bundle.class, IUiListener);
                shareToQQ.invoke(tencentObject, activity, bundle, just);
            }

        } catch (Exception e) {
            L.e(TAG, "sendToQQ error : " + e.getMessage());
        }
    }

    //分享至微信
    private void sendToWeixin(final Activity activity) {
        try {
            // Same scene rule as the QQ path: only 1 and 2 go on to build a message.
            if (scene != 1 && scene != 2) {
                return;
            }

            // 微信网页
            final WXWebpageObject webPage = new WXWebpageObject();
            webPage.webpageUrl = targetUrl;
            final WXMediaMessage wxMediaMessage = new WXMediaMessage(webPage);
            wxMediaMessage.mediaObject = webPage;
            wxMediaMessage.title = title;
            wxMediaMessage.description = summary;
            wxMediaMessage.thumbData = null;
            
            // The thumbnail is fetched only when the lowercased, trimmed URL starts with http, so
            // HTTPS URLs qualify too. Otherwise thumbData stays null.
            if (imageUrl != null && imageUrl.toLowerCase().trim().startsWith("http")) {
                try {
                    URL url = new URL(imageUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    Bitmap tmpBitmap;
                    try {
                        // The two-second connect and read limits bound how long the calling thread
                        // blocks, since the download runs here, before the UI post.
                        conn.setConnectTimeout(2000);
                        conn.setReadTimeout(2000);
                        // get response stream
                        InputStream is = conn.getInputStream();
                        try {
                            // decodeStream yields null for undecodable data. compress then throws,
                            // the inner catch logs it, and the message is sent without a
                            // thumbnail.
                            tmpBitmap = BitmapFactory.decodeStream(is);
                        } finally {
                            is.close();
                        }
                    } finally {
                        // disconnect
                        conn.disconnect();
                    }
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    tmpBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                    wxMediaMessage.thumbData = output.toByteArray();
                    output.close();
                    tmpBitmap.recycle();
                } catch (Exception e) {
                    L.e(TAG, "sendToWeixin imageUrl error : " + e.getMessage());
                }
            }
            
            // The message is captured when the Runnable is posted. scene and appid, however, are
            // read from the fields when it runs.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final SendMessageToWX.Req wxRequest = new SendMessageToWX.Req();
                    wxRequest.transaction = "msdkwebpage";
                    wxRequest.message = wxMediaMessage;
                    // Scene 1 maps to WXSceneTimeline, and any other value (here only 2) maps to
                    // WXSceneSession.
                    wxRequest.scene = (1 != scene) ? SendMessageToWX.Req.WXSceneSession
                            : SendMessageToWX.Req.WXSceneTimeline;
                    // 微信
                    final IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, appid, false);
                    // A new API object is created and registered with the request's appid before
                    // each send, so nothing is kept between shares.
                    wxApi.registerApp(appid);
                    wxApi.sendReq(wxRequest);
                }
            });

        } catch (Exception e) {
            L.e(TAG, "sendToWeixin error : " + e.getMessage());
        }
    }

}
