/*
 * Downloads one URL into memory and reports either the bytes or a failure. run executes on a
 * worker thread, calls doRequestSync, and chooses onSuccess or onFail from the boolean returned by
 * the connection's download, not from the status code. The callbacks are invoked on that same
 * worker thread.
 */
package com.tencent.estv.http;

import com.tencent.box.trackLite.http.BaseConnection;
import com.tencent.box.trackLite.http.ByteArrayWrap;
import com.tencent.box.trackLite.http.HttpConnection;
import com.tencent.estv.ves.http.HttpsConnection;
import com.tencent.tga.tlog.TLog;

public class HttpFileTask implements Runnable {
    private static final String TAG = "livesdk_HttpFileTask";
    private static final boolean DEBUG = true;

    private String mUrl;
    private HttpFileCallback mCallback;

    public HttpFileTask(String url, HttpFileCallback callback) {
        mUrl = url;
        mCallback = callback;
    }

    private boolean executeRequest(String url, ByteArrayWrap buffer, BaseConnection connection) {
        if (DEBUG) {
            TLog.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            TLog.w(TAG, "File url:" + url);
            TLog.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        }

        boolean result = connection.download(buffer);

        if (DEBUG) {
            TLog.w(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            TLog.w(TAG, "Result:" + result);
            TLog.w(TAG, "Code:" + connection.getResponseCode());
            TLog.w(TAG, "Message:" + connection.getResponseMessage());
            TLog.w(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        }

        return result;
    }

    private BaseConnection getConnection(String url) {
        // The check is case-sensitive: only URLs beginning with exactly "https:" get
        // HttpsConnection, and anything else, including "HTTPS:", uses HttpConnection.
        return url.startsWith("https:") ? new HttpsConnection(url) : new HttpConnection(url);
    }

    private void onFail(int code, String msg) {
        // A null callback turns reporting into a no-op; the download still happens.
        if (mCallback == null) {
            return;
        }

        mCallback.onFail(code, msg);
    }

    private void onSuccess(byte[] file) {
        if (mCallback == null) {
            return;
        }

        mCallback.onSuccess(file);
    }

    public HttpFileResponse doRequestSync(String url) {
        BaseConnection connection = getConnection(url);

        // ByteArrayWrap receives the body, and its data field is read after download returns.
        ByteArrayWrap file = new ByteArrayWrap();

        boolean result = executeRequest(url, file, connection);

        HttpFileResponse response = new HttpFileResponse();
        if (DEBUG) {
            response.file = file.data;
        }
        response.result = result;
        response.code = connection.getResponseCode();
        response.msg = connection.getResponseMessage();

        // A non-200 code is only logged here; it does not change response.result.
        if (connection.getResponseCode() != 200) {
            TLog.e(TAG, "code: " + connection.getResponseCode() + ", message: " + connection.getResponseMessage());
        }

        return response;
    }

    @Override
    public void run() {
        try {
            HttpFileResponse response = doRequestSync(mUrl);
            if (response.result) {
                onSuccess(response.file);
            } else {
                onFail(response.code, response.msg);
            }
        } catch (Throwable t) {
            onFail(-1, "inner error");
            TLog.e(TAG, "inner error: " + t.getMessage());
        }
    }
}
