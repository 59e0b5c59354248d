/*
 * Requests the pack/nburl endpoint, checks that the reply echoes this app key, game and platform,
 * and reports the package named in the realLink URL. request() builds the URL on the test or
 * production host with a fixed version parameter. onHttpResponse passes transport error codes and
 * server errCode values through unchanged. It reports -1 for a missing data object, an identity
 * mismatch, an empty link, a missing md5 or a JSON error.
 */
package com.tencent.grobot.pack;

import android.net.Uri;
import android.text.TextUtils;

import com.tencent.grobot.api.system.Encrypt;
import com.tencent.grobot.api.system.HTTPS;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class PackLoaderV2 extends IPackLoader implements HTTPS.Listener {
    private static final String TAG = "PackLoaderV2";

    public PackLoaderV2(String gameId, String openId, boolean isDebug) {
        super(gameId, openId, isDebug);
    }

    @Override
    public void onHttpResponse(int errCode, String resultStr) {
        // A nonzero transport code is reported as is, with no package.
        if (errCode != 0 || TextUtils.isEmpty(resultStr)) {
            callListener(errCode, null, false);
            return;
        }

        try {
            JSONObject result = new JSONObject(resultStr);
            // A reply without errCode defaults to -1, goes to the else branch and is reported as
            // -1.
            int errc = result.optInt("errCode", -1);
            if (errc == 0) {
                JSONObject data = result.optJSONObject("data");
                if (data == null) {
                    callListener(-1, null, false);
                    return;
                } else {
                    String appKey = data.optString("appKey");
                    String gameId = data.optString("gameId");
                    String system = data.optString("system");
                    // All three values must match. A request for gameId "123" answered with gameId
                    // "124" is rejected as -1.
                    if (!"xiaoyue".equals(appKey) || !this.gameId.equals(gameId) || !"Android".equals(system)) {
                        callListener(-1, null, false);
                        return;
                    }
                }

                String shortLink = data.optString("realLink");
                if (TextUtils.isEmpty(shortLink)) {
                    callListener(-1, null, false);
                    return;
                }

                try {
                    Uri uri = Uri.parse(shortLink);
                    String md5 = uri.getQueryParameter("md5");
                    String forced = uri.getQueryParameter("forced");
                    if (TextUtils.isEmpty(md5)) {
                        callListener(-1, null, false);
                        return;
                    } else {
                        PackageInfo info = new PackageInfo();
                        info.fileMD5 = md5;
                        info.versionNo = data.optString("reqVersion");
                        // The name and urlMD5 are hashed from the full link, query string
                        // included, so a link with a new md5 parameter gets a new file name.
                        info.fileName = Encrypt.md5(shortLink)+".zip";
                        info.downloadUrl = shortLink;
                        info.urlMD5 = Encrypt.md5(shortLink);
                        callListener(0, info, "1".equals(forced));
                        return;
                    }
                } catch (NullPointerException | UnsupportedOperationException e) {
                    callListener(-1, null, false);
                    return;
                }

            } else {
                callListener(errc, null, false);
                return;
            }
        } catch (JSONException ex) {
            TLog.e(TAG, " onHttpResponse" + ex);
            callListener(-1, null, false);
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
        // The version parameter is fixed and does not come from any field.
        param.append("/native/pack/nburl")
                .append("?appKey=xiaoyue")
                .append("&gameId=").append(gameId)
                .append("&openId=").append(openId)
                .append("&system=").append("Android")
                .append("&version=").append("5.1.3");
        HTTPS.get(param.toString(), this);
    }
}
