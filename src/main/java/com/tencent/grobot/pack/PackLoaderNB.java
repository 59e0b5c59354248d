/*
 * Fetches a package descriptor from a URL supplied by the caller and reports it through
 * IPackLoader's callListener. request() sends an HTTPS GET with this object as the listener.
 * onHttpResponse then parses the JSON body and reports either code 0 with a PackageInfo holding
 * only the download URL and MD5, plus the forced flag, or -1 with null.
 */
package com.tencent.grobot.pack;

import android.text.TextUtils;

import com.tencent.grobot.api.system.HTTPS;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PackLoaderNB extends IPackLoader implements HTTPS.Listener {
    private final static String TAG = "PackLoaderNB";
    private final String requestUrl;


    public PackLoaderNB(String requestUrl) {
        // The base fields get empty values and false because request() uses only requestUrl and
        // never builds a URL from them.
        super("", "", false);
        this.requestUrl = requestUrl;
    }

    @Override
    public void onDownloadProgress(long downloadedBytes, long totalBytes) {

    }

    @Override
    public void onHttpResponse(int code, String result) {
        TLog.d(TAG, "onHttpResponse, code=" + code + ", result=" + result);

        // A success reply looks like {"data":{"url":"u","pack_md5":"m","forced":true}}. If
        // "forced" is missing it defaults to false.
        if (code == 0 && !TextUtils.isEmpty(result)) {
            try {
                JSONObject respJson = new JSONObject(result);
                JSONObject data = respJson.optJSONObject("data");
                if (data != null) {
                    String url = data.optString("url");
                    String pack_md5 = data.optString("pack_md5");
                    boolean forced = data.optBoolean("forced", false);
                    // optString returns "" for absent keys, so a reply missing either url or
                    // pack_md5 falls through to the -1 report below.
                    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(pack_md5)) {
                        PackageInfo packageInfo = new PackageInfo();
                        packageInfo.fileMD5 = pack_md5;
                        packageInfo.downloadUrl = url;
                        callListener(0, packageInfo, forced);
                        return;
                    }
                }
            } catch (JSONException e) {
                TLog.d(TAG, "onHttpResponse failed." + e);
            }
        }

        // This is reached on a nonzero code, an empty body, a missing data object, missing fields
        // or a JSON error, so each response ends in exactly one callListener call.
        callListener(-1, null, false);
    }

    @Override
    public void request() {
        // 使用 HTTPS.get 请求 requestUrl
        HTTPS.get(requestUrl, this);
    }

}
