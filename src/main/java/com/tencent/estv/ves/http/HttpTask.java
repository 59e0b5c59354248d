/*
 * Runs one HTTP request, either synchronously through doRequestSync or as a Runnable whose run
 * method uses the URL, body and headers given to the constructor. Each request picks an HTTPS or
 * plain connection from the URL prefix and wraps the URL, headers and content type in an anonymous
 * request object. It logs the request, sends it, and packs the body, status code and message into
 * an HttpResponse. When it runs as a task, the outcome is posted to the callback on the main
 * thread.
 */
package com.tencent.estv.ves.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.box.trackLite.http.BaseConnection;
import com.tencent.box.trackLite.http.HttpBasicRequest;
import com.tencent.box.trackLite.http.HttpCallback;
import com.tencent.box.trackLite.http.HttpConnection;
import com.tencent.box.trackLite.http.HttpResponse;
import com.tencent.box.trackLite.http.HttpResponseHandler;
import com.tencent.estv.ves.utils.L;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class HttpTask implements Runnable {
    private static final String TAG = "vessdk_HttpTask";
    private static final boolean DEBUG = true;

    /**
     * Bound to the main looper, so onSuccess and onFail reach the callback on the main thread
     * whichever thread runs this task.
     */
    private Handler mHandler;
    private String mUrl;
    private String mParam;
    /**
     * Read by every request built in doRequestSync; when null, no headers are logged.
     */
    private Map<String, String> mHeader;
    private HttpCallback mCallback;

    public HttpTask(String url, String param, Map<String, String> header, HttpCallback callback) {
        this.mUrl = url;
        this.mParam = param;
        this.mHeader = header;
        this.mCallback = callback;
        mHandler = new Handler(Looper.getMainLooper());
    }

    private void executeRequest(HttpBasicRequest request) {
        BaseConnection conn = getConnection(request.getUrl());
        String responseBody = executeRequest(request, conn);
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            request.getResponseHandler().onResponse(conn.getResponseCode(), responseBody);
        } else {
            if (TextUtils.isEmpty(responseBody)) {
                L.e(TAG, request.getClass().getName());
                L.e(TAG, "responseBody is null");
                if (TextUtils.isEmpty(conn.getResponseMessage())) {
                    request.getResponseHandler().onResponse(conn.getResponseCode(), "");
                } else {
                    request.getResponseHandler().onResponse(conn.getResponseCode(), conn.getResponseMessage());
                }
            } else {
                request.getResponseHandler().onResponse(conn.getResponseCode(), responseBody);
            }
        }
    }

    private BaseConnection getConnection(String url) {
        if (url.startsWith("https:")) {
            return new HttpsConnection(url);
        } else {
            return new HttpConnection(url);
        }
    }

    private void onFail(final int code, final String msg) {
        // With no callback the result is dropped and nothing is posted.
        if (mCallback == null) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onFail(code, msg);
            }
        });
    }

    private void onSuccess(final String response) {
        if (mCallback == null) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onSuccess(response);
            }
        });
    }

    /**
     * Sends no body, with the form-urlencoded content type.
     */
    public HttpResponse doRequestSync(String url) {
        return doRequestSync(url, null, "application/x-www-form-urlencoded");
    }

    @Override
    public void run() {
        // The request blocks the calling thread, and Android rejects network calls made on the
        // main thread.
        try {
            HttpResponse response = doRequestSync(mUrl, mParam);
            // Only status 200 counts as success; a 204 or a 302, for example, goes to onFail with
            // the server's code and message.
            if (response.code == 200) {
                onSuccess(response.response);
            } else {
                onFail(response.code, response.msg);
            }
        } catch (Throwable e) {
            onFail(-1, "inner error");
            e.printStackTrace();
        }
    }

    /**
     * A null param makes getBytes throw a NullPointerException, which is caught, so content stays
     * null and the request goes out with no body as form-urlencoded; any non-null param, even "",
     * is sent as UTF-8 with the JSON content type.
     */
    public HttpResponse doRequestSync(String url, String param) {
        byte[] content = null;
        try {
            content = param.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (content == null) {
            return doRequestSync(url, null, "application/x-www-form-urlencoded");
        } else {
            return doRequestSync(url, content, "application/json");
        }
    }

    /**
     * A null or empty content type falls back to form-urlencoded; content is attached only when
     * non-null, and otherwise request.data is left untouched.
     */
    public HttpResponse doRequestSync(final String url, byte[] content, String contentType) {
        if (TextUtils.isEmpty(contentType)) {
            contentType = "application/x-www-form-urlencoded";
        }
        final String finalContentType = contentType;

        BaseConnection conn = getConnection(url);
        // The anonymous request reads mHeader when it is called, so this task's headers apply to
        // every sync call made through it.
        HttpBasicRequest request = new HttpBasicRequest() {
            @Override
            public Map<String, String> getHeader() {
                return mHeader;
            }

            @Override
            public String getUrl() {
                return url;
            }

            @Override
            public HttpResponseHandler getResponseHandler() {
                return null;
            }

            @Override
            public String getContentType() {
                return finalContentType;
            }
        };
        if (content != null) {
            request.data = content;
        }
        // Sends the request; the status code and message are read from conn afterwards, so those
        // reads must come after this call.
        String responseBody = executeRequest(request, conn);
        HttpResponse response = new HttpResponse();
        response.response = responseBody;
        // The code and message are copied as they are even on failure; non-200 responses are also
        // logged as errors.
        response.code = conn.getResponseCode();
        response.msg = conn.getResponseMessage();
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            L.e(TAG, "Code:" + conn.getResponseCode() + ";Messag:" + conn.getResponseMessage());
        }
        return response;
    }

    /**
     * Logs the URL, headers and body between arrow markers, stamps the request time, performs the
     * request on the given connection, and logs the reply and status before returning the body.
     */
    private String executeRequest(HttpBasicRequest request, BaseConnection conn) {
        String url = request.getUrl();
        String responseBody;
        L.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        L.w(TAG, request.getClass().toString());
        L.w(TAG, url);
        if (request.getHeader() != null) {
            Set<Entry<String, String>> handler = request.getHeader().entrySet();
            Iterator<Entry<String, String>> iterator = handler.iterator();
            while (iterator.hasNext()) {
                Entry<String, String> en = iterator.next();
                L.w(TAG, en.getKey() + " = " + en.getValue());
            }
        }
        if (request.data != null) {
            String httpbody;
            // Decoded with the platform default charset for logging only; the bytes that are sent
            // stay unchanged.
            httpbody = new String(request.data);
            L.w(TAG, httpbody);
        }
        L.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

        // The request time is in whole seconds: 12345 ms becomes 12 after integer division.
        long millisecond = System.currentTimeMillis();
        request.setRequestTime(millisecond / 1000);

        responseBody = conn.doRequest(request);
        L.w(TAG, request.getClass().toString());
        L.w(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        L.w(TAG, responseBody);
        L.w(TAG, String.valueOf(conn.getResponseCode()));
        L.w(TAG, conn.getResponseMessage());
        L.w(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");

        return responseBody;
    }
}
