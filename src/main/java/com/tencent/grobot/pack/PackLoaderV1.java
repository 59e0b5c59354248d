/*
 * Asks the pack/url endpoint for a game and user's current package and turns the reply into a
 * PackageInfo for callListener. request() builds the URL against the test or production host,
 * chosen by isDebug, and GETs it. onHttpResponse takes the payload from "data", then from
 * "result", or on code 302 from FuncUtils.parseUrlData. resolveRetString then converts that JSON
 * text into the PackageInfo. This loader always reports forced as false.
 */
package com.tencent.grobot.pack;

import android.text.TextUtils;

import com.tencent.grobot.api.system.Encrypt;
import com.tencent.grobot.api.system.HTTPS;
import com.tencent.grobot.common.FuncUtils;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONObject;

public final class PackLoaderV1 extends IPackLoader implements HTTPS.Listener {
    private static final String TAG = "PackLoaderV1";

    public PackLoaderV1(String gameId, String openId, boolean isDebug) {
        super(gameId, openId, isDebug);
    }

    @Override
    public void onHttpResponse(int errCode, String result) {
        if (errCode == 0 && !TextUtils.isEmpty(result)) {
            try {
                JSONObject resultJson = new JSONObject(result);
                String data = resultJson.optString("data");
                // optString returns the JSON text even when "data" is a nested object, and
                // resolveRetString parses that text again.
                if (!TextUtils.isEmpty(data)) { // versionNo报文
                    resolveRetString(data);
                    return;
                }

                String result2 = resultJson.optString("result");
                if (!TextUtils.isEmpty(result2)) { // versionNo报文
                    resolveRetString(result2);
                } else { // 错误报文
                    TLog.e(TAG, "onHttpResponse:" + errCode + " result:" + result);
                    callListener(-1, null, false);
                }
            } catch (Exception e) {
                TLog.e(TAG, " onHttpResponse" + e);
                callListener(-1, null, false);
            }
        } else if (errCode ==302) {
            if(!TextUtils.isEmpty(result)){
                TLog.d("NBUpdate 302","result "+result);
                JSONObject jsonObject= FuncUtils.parseUrlData(result);
                if(jsonObject!=null){
                    resolveRetString(jsonObject.toString());
                    return;
                }
            }
            TLog.d(TAG,"result null");
            callListener(-1, null, false);
        }else {
            TLog.e(TAG, "onHttpResponse:" + errCode + " result:" + result);
            // Any other nonzero code is passed to the listener unchanged, unlike the -1 used for
            // parse failures.
            callListener(errCode, null, false);
        }
    }

    @Override
    public void onDownloadProgress(long downloadedBytes, long totalBytes) {

    }

    @Override
    public void request() {
        StringBuilder param = new StringBuilder();
        if (isDebug) {
            param.append("https://testsdk.xyapi.game.qq.com");
        } else {
            param.append("https://sdk.xyapi.game.qq.com");
        }
        // The query values are appended as given, and the platform is fixed to Android.
        param.append("/native/pack/url")
                .append("?appKey=xiaoyue")
                .append("&gameId=").append(gameId)
                .append("&openId=").append(openId)
                .append("&system=").append("Android");
        HTTPS.get(param.toString(), this);
    }

    /**
     * Missing keys become empty strings rather than errors, so only a parse error or exception
     * reports -1. The URL's MD5 serves as both the file name stem and urlMD5, so
     * PackageInfo.equals compares loaders' results by URL.
     */
    public void resolveRetString(String retString) {
        TLog.d(TAG, "resolveRetString " + retString);
        try {
            JSONObject entity = new JSONObject(retString);
            entity.optString("sdkType");
            String url = entity.optString("url");
            // For a url whose MD5 is h, fileName becomes "h.zip".
            String fileName = Encrypt.md5(url) + ".zip";

            PackageInfo info = new PackageInfo();
            info.fileMD5 = entity.optString("pack_md5");
            info.versionNo = entity.optString("version_no");
            info.fileName = fileName;
            info.downloadUrl = url;
            info.urlMD5 = Encrypt.md5(url);
            TLog.d(TAG,"服务器新包 md5 " + info.fileMD5
                    + " 版本号 " + info.versionNo
                    + " fileName " + fileName);
            callListener(0, info, false);
        } catch (Exception e) {
            e.printStackTrace();
            callListener(-1, null, false);
        }
    }
}
