/*
 * Uploads one local file to a URL and reports success or failure to an HttpUploadFileCallback. run
 * calls doRequestSync, which opens an HTTP or HTTPS connection according to the URL prefix, passes
 * the file to the connection's upload, and packs the boolean outcome and the status into an
 * HttpResponse for run to read.
 */
package com.tencent.estv.http;

import com.tencent.box.trackLite.http.BaseConnection;
import com.tencent.box.trackLite.http.HttpConnection;
import com.tencent.box.trackLite.http.HttpResponse;
import com.tencent.estv.ves.http.HttpsConnection;
import com.tencent.tga.tlog.TLog;

import java.io.File;

public class HttpUploadFileTask implements Runnable {
    private static final String TAG = "livesdk_UploadFileTask";
    private final String mUrl;
    private final String mFilePath;
    private final HttpUploadFileCallback mCallback;

    /**
     * Callback methods are called directly on the thread running the task, not posted to the main
     * thread.
     */
    public interface HttpUploadFileCallback {

        void onSuccess();

        void onFail(int code, String msg);
    }

    public HttpUploadFileTask(String url, String filePath, HttpUploadFileCallback callback) {
        mUrl = url;
        mFilePath = filePath;
        mCallback = callback;
    }

    private HttpResponse doRequestSync() {
        BaseConnection connection = getConnection();

        boolean result = executeRequest(connection);
        HttpResponse response = new HttpResponse();
        response.code = connection.getResponseCode();
        response.msg = connection.getResponseMessage();
        // "1" marks a successful upload, "0" a failed one
        response.response = result ? "1" : "0";

        TLog.i(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        TLog.i(TAG, "result: " + result);
        TLog.i(TAG, "code: " + response.code);
        TLog.i(TAG, "message: " + response.msg);
        TLog.i(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        return response;
    }

    private boolean executeRequest(BaseConnection connection) {
        // The path is wrapped as given; whether the file exists is left to the connection's
        // upload.
        File file = new File(mFilePath);

        TLog.i(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        TLog.i(TAG, "url: " + mUrl);
        TLog.i(TAG, "file name: " + file.getName());
        TLog.i(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

        return connection.upload(file);
    }

    private BaseConnection getConnection() {
        return mUrl.startsWith("https:") ? new HttpsConnection(mUrl) : new HttpConnection(mUrl);
    }

    @Override
    public void run() {
        HttpResponse response = doRequestSync();
        // Success is decided by the upload boolean, not the status code, so a non-200 response
        // with a true upload result still calls onSuccess.
        if ("1".equals(response.response)) {
            mCallback.onSuccess();
        } else {
            mCallback.onFail(response.code, response.msg);
        }
    }
}
