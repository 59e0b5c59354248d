/*
 * Sends one HTTP request and delivers its body or a failure to an HttpCallback on the main thread.
 * run calls doRequestSync(url, param), which chooses the body encoding, builds an anonymous
 * HttpBasicRequest carrying the task's headers, and passes it to the connection through the
 * private executeRequest that stamps the request time. run then treats only status 200 as success.
 * The doRequestSync overloads can also be called directly for a blocking call that returns an
 * HttpResponse.
 */
package com.tencent.estv.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.box.trackLite.http.BaseConnection;
import com.tencent.box.trackLite.http.HttpBasicRequest;
import com.tencent.box.trackLite.http.HttpCallback;
import com.tencent.box.trackLite.http.HttpConnection;
import com.tencent.box.trackLite.http.HttpResponse;
import com.tencent.box.trackLite.http.HttpResponseHandler;
import com.tencent.estv.ves.http.HttpsConnection;
import com.tencent.tga.tlog.TLog;

import java.net.HttpURLConnection;
import java.util.Map;

public class HttpTask implements Runnable {
    private static final String TAG = "livesdk_HttpTask";
    private static final boolean DEBUG = true;
    private static final boolean LOG_TRAFFIC = false;

    private String mUrl;
    private String mParam;
    private Map<String, String> mHeader;
    private HttpCallback mCallback;
    private Handler mHandler;

    public HttpTask(String url, String param, Map<String, String> header, HttpCallback callback) {
        mUrl = url;
        mParam = param;
        mHeader = header;
        mCallback = callback;
        // Bound to the main looper, so onSuccess and onFail post their callbacks there even though
        // run executes on a pool thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    private void executeRequest(HttpBasicRequest request) {
        BaseConnection connection = getConnection(request.getUrl());
        String responseBody = executeRequest(request, connection);
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            request.getResponseHandler().onResponse(connection.getResponseCode(), responseBody);
        } else {
            if (TextUtils.isEmpty(responseBody)) {
                TLog.e(TAG, request.getClass().getName());
                TLog.e(TAG, "responseBody is null");
                if (TextUtils.isEmpty(connection.getResponseMessage())) {
                    request.getResponseHandler().onResponse(connection.getResponseCode(), "");
                } else {
                    request.getResponseHandler().onResponse(connection.getResponseCode(), connection.getResponseMessage());
                }
            } else {
                request.getResponseHandler().onResponse(connection.getResponseCode(), responseBody);
            }
        }
    }

    private BaseConnection getConnection(String url) {
        return url.startsWith("https:") ? new HttpsConnection(url) : new HttpConnection(url);
    }

    private void onFail(final int code, final String msg) {
        if (mCallback == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onFail(code, msg);
            }
        });
    }

    private void onSuccess(final String response) {
        if (mCallback == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onSuccess(response);
            }
        });
    }

    public HttpResponse doRequestSync(String url) {
        // Sends no body, with the form-urlencoded content type.
        return doRequestSync(url, null, "application/x-www-form-urlencoded");
    }

    public HttpResponse doRequestSync(String url, String param) {
        byte[] data = null;
        try {
            // A null param throws NullPointerException here, which is caught, so data stays null
            // and the request goes out with no body as form-urlencoded. A non-null string, even an
            // empty one, is sent as UTF-8 bytes labelled application/json.
            data = param.getBytes("UTF-8");
        } catch (Exception e) {
            TLog.e(TAG, "doRequestSync get bytes error: " + e.getMessage());
        }

        if (data == null) {
            return doRequestSync(url, null, "application/x-www-form-urlencoded");
        }

        return doRequestSync(url, data, "application/json");
    }

    public HttpResponse doRequestSync(final String url, final byte[] param, String contentType) {
        // A null or empty content type falls back to form-urlencoded.
        final String contentTypeCopy = TextUtils.isEmpty(contentType) ? "application/x-www-form-urlencoded" : contentType;
        BaseConnection connection = getConnection(url);

        HttpBasicRequest request = new HttpBasicRequest() {
            @Override
            public Map<String, String> getHeader() {
                // Headers come from the task's constructor argument, not from a parameter, so
                // direct calls on a task reuse its headers.
                return mHeader;
            }

            @Override
            public String getUrl() {
                return url;
            }

            @Override
            public String getContentType() {
                return contentTypeCopy;
            }

            @Override
            public HttpResponseHandler getResponseHandler() {
                // This path reads the body from the value doRequest returns rather than through a
                // handler.
                return null;
            }
        };
        // With no param, request.data keeps whatever default HttpBasicRequest gives it.
        if (param != null) {
            request.data = param;
        }

        String responseBody = executeRequest(request, connection);

        HttpResponse response = new HttpResponse();
        if (DEBUG) {
            response.response = responseBody;
        }
        // Code and message are read from the connection after doRequest returns; a non-200 code is
        // logged but still returned normally.
        response.code = connection.getResponseCode();
        response.msg = connection.getResponseMessage();

        if (connection.getResponseCode() != 200) {
            TLog.e(TAG, "code: " + connection.getResponseCode() + ", message: " + connection.getResponseMessage());
        }

        return response;
    }

    private String executeRequest(HttpBasicRequest request, BaseConnection connection) {
        String url = request.getUrl();
        // LOG_TRAFFIC is a compile-time false, so both logging blocks are skipped.
        if (LOG_TRAFFIC) {
            TLog.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            TLog.w(TAG, request.getClass().toString());
            TLog.w(TAG, url);
            if (request.getHeader() != null) {
                for (Map.Entry<String, String> entry : request.getHeader().entrySet()) {
                    TLog.w(TAG, entry.getKey() + " = " + entry.getValue());
                }
            }
            if (request.data != null) {
                TLog.w(TAG, new String(request.data));
            }
            TLog.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        }

        // Request time is in whole seconds: 12345678 ms becomes 12345.
        request.setRequestTime(System.currentTimeMillis() / 1000L);
        String responseBody = connection.doRequest(request);

        if (LOG_TRAFFIC) {
            TLog.w(TAG, request.getClass().toString());
            TLog.w(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            TLog.w(TAG, responseBody);
            TLog.w(TAG, String.valueOf(connection.getResponseCode()));
            TLog.w(TAG, connection.getResponseMessage());
            TLog.w(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        }

        return responseBody;
    }

    @Override
    public void run() {
        try {
            HttpResponse response = doRequestSync(mUrl, mParam);
            // Only exactly 200 counts as success; a 204, for example, goes to onFail(204, msg).
            if (response.code == HttpURLConnection.HTTP_OK) {
                onSuccess(response.response);
            } else {
                onFail(response.code, response.msg);
            }
        } catch (Throwable t) {
            onFail(-1, "inner error");
            TLog.e(TAG, "inner error: " + t.getMessage());
        }
    }
}
