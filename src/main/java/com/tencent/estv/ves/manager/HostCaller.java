/*
 * Dispatches named host method calls. Only sendToQQ is acted on; any other name is just logged,
 * and the callback is not invoked. For sendToQQ it reads the share fields from the JSON data,
 * passes them with the current activity to ShareInSDKUtil, and reports 0 when that call returns or
 * -1 on any error.
 */
package com.tencent.estv.ves.manager;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.estv.ves.VESSDKFacade;
import com.tencent.estv.ves.shadow.common.IHostCaller;
import com.tencent.estv.ves.utils.L;
import com.tencent.estv.ves.utils.ShareInSDKUtil;

import org.json.JSONObject;

public class HostCaller implements IHostCaller {

    private static final String TAG = "vessdk_HostCaller";


    @Override
    public void callHostMethod(String method, String data, HostCallback callback) {
        Log.d(TAG, "callHostMethod ， method =" + method + ", params = " + data);

        if ("sendToQQ".equals(method)) {
            try {

                JSONObject dataJson = new JSONObject(data);
                Activity act = VESSDKFacade.activityWr.get();

                // A share needs an activity, so without one the call ends here with -1.
                if (TextUtils.isEmpty(data) || act == null) {
                    Log.e(TAG, "params is empty or act is null!");
                    callback.onResult(-1, "params is empty or act is null!");
                    return;
                }
                // Missing keys give 0 for scene and empty strings for the text fields.
                int scene = dataJson.optInt("scene");
                String appId = dataJson.optString("appid");

                String title = dataJson.optString("title");

                String summary = dataJson.optString("summary");

                String targetUrl = dataJson.optString("targetUrl");

                String imageUrl = dataJson.optString("imageUrl");

                ShareInSDKUtil.sendToQQ(act, scene, appId, title, summary, targetUrl, imageUrl);

                // Success is reported as soon as sendToQQ returns, whatever the share's later
                // outcome.
                callback.onResult(0, "sendToQQ succ");

            } catch (Exception e) {
                L.e(TAG, "callHostMethod error, method = " + method + ", error = " + e.getMessage());
                callback.onResult(-1, "sendToQQ failed ： " + e.getMessage());
            }

        }
    }


}
