/*
 * Fetches a remote log configuration at most once an hour and, when it gives a logging time
 * window, starts the FFI log system with it. Preload must set the static pref before allowFetch
 * and the HTTP callback read or write the last-fetch time in it. The request URL is built from the
 * SDK init params, and the response body goes to parseLogConfig.
 */
package com.tencent.grobot.api.preload;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.tencent.grobot.api.GRobot;
import com.tencent.grobot.api.common.ApiLog;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.api.system.HTTPS;

import org.json.JSONObject;

public class LogConfigPreloader {
    private static final String TAG = "LogConfigPreloader";
    private static final String TEST_SERVER_DOMAIN = "https://test.sdk.service.example/";
    private static final String SERVER_DOMAIN = "https://sdk.service.example/";
    private static final String API_LOG_CONFIG = "native/pack/config";
    private static SharedPreferences pref;
    /**
     * One hour in milliseconds (60 * 60 * 1000 = 3,600,000), the shortest gap allowed between
     * successful fetches.
     */
    private static final long FREQUENCY_CONTROL_INTERVAL = 60 * 60 * 1000L;

    public static void Preload() {
        final Context context = AppContexts.host();
        if (context == null) {
            ApiLog.e(TAG, "preload context is null!");
            return;
        }

        pref = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        if(!allowFetch()){
            return;
        }
        
        final GRobot.SdkInitExParams params = GRobot.getSdkInitExParams();
        // gameId and openId both go into the query string, so nothing is sent when either is
        // empty.
        if(params.gameId.isEmpty()){
            ApiLog.w(TAG, "preload gameId is empty!");
            return;
        }
        if(params.openId.isEmpty()){
            ApiLog.w(TAG, "preload openId is empty!");
            return;
        }

        Uri.Builder builder = Uri.parse(getServerUrl(params.isDebugEnv)).buildUpon();
        builder.appendEncodedPath(API_LOG_CONFIG);
        builder.appendQueryParameter("appKey", "APP_KEY_PLACEHOLDER");
        builder.appendQueryParameter("gameId", params.gameId);
        builder.appendQueryParameter("openId", params.openId);
        builder.appendQueryParameter("system", "Android");
        HTTPS.get(builder.build().toString(), new HTTPS.BaseListener() {
            @Override
            public void onHttpResponse(int code, String msg) {
                if (code != 0) {
                    ApiLog.e(TAG, "failed to get log config, code:%d, msg:%s", code, msg);
                    return;
                }

                ApiLog.d(TAG, "fetched log config:%s", msg);
                // The time is saved only for code 0 and before parsing, so a body that fails to
                // parse still starts a new one-hour window, while a failed request lets the next
                // Preload retry at once.
                pref.edit().putLong("last_fetch_log_config_time", System.currentTimeMillis()).apply();
                parseLogConfig(msg, params.isDebugEnv);
            }
        });
    }

    private static boolean allowFetch() {
        long currentTime = System.currentTimeMillis();
        long lastFetchTime = pref.getLong("last_fetch_log_config_time", 0L);

        // 需要先判断currentTime > lastFetchTime，避免执行最后一个条件时，
        // lastFetchTime > currentTime，导致 currentTime - lastFetchTime < 0
        if (currentTime > lastFetchTime && currentTime - lastFetchTime < FREQUENCY_CONTROL_INTERVAL) {
            ApiLog.d(TAG, "frequency control: last fetch time %d, current time %d, interval %d ms, skip request",
                    lastFetchTime, currentTime, FREQUENCY_CONTROL_INTERVAL);
            return false;
        }

        return true;
    }

    /**
     * 解析远程日志配置数据，判断是否需要预热 FFI 日志系统
     *
     * @param json 远程返回的 JSON 字符串
     * @param isDebugEnv 是否为调试环境
     */
    private static void parseLogConfig(String json, boolean isDebugEnv) {
        try {
            JSONObject obj = new JSONObject(json);
            // A missing errCode defaults to -1 and counts as a failure, like any non-zero value.
            int errCode = obj.optInt("errCode", -1);
            if (errCode != 0) {
                String errMsg = obj.optString("errMsg", "");
                ApiLog.e(TAG, "parseLogConfig failed, errCode: %d, errMsg: %s", errCode, errMsg);
                return;
            }

            JSONObject dataObj = obj.optJSONObject("data");
            if (dataObj == null) {
                ApiLog.e(TAG, "parseLogConfig failed, data is null");
                return;
            }

            JSONObject userLogConfig = dataObj.optJSONObject("user_log_config");
            if (userLogConfig == null) {
                ApiLog.e(TAG, "parseLogConfig failed, user_log_config is null");
                return;
            }

            String startTime = userLogConfig.optString("start_time", "");
            String endTime = userLogConfig.optString("end_time", "");
            ApiLog.d(TAG, "parseLogConfig - start_time: %s, end_time: %s", startTime, endTime);
            // Both bounds must be non-empty or nothing is started; after initFFI, the whole data
            // object, not just user_log_config, is passed on.
            if (!startTime.isEmpty() && !endTime.isEmpty()) {
                // 远程配置存在且不为空，初始化 FFI 日志系统
                GRobot.initFFI();
                GRobot.prefetchLogConfig(dataObj.toString());
            }
        } catch (Exception e) {
            ApiLog.e(TAG, "parseLogConfig failed!", e);
        }
    }

    private static String getServerUrl(boolean isDebugEnv){
        return isDebugEnv ? TEST_SERVER_DOMAIN : SERVER_DOMAIN;
    }
}
