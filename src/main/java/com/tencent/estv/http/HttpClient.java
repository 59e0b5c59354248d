/*
 * Process-wide singleton that runs HTTP requests, file downloads and file uploads as task objects
 * on one shared cached thread pool and returns at once; results arrive through the supplied
 * callbacks.
 */
package com.tencent.estv.http;

import com.tencent.box.trackLite.http.HttpCallback;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpClient {
    private static volatile HttpClient instance;

    private final ExecutorService mExecutor;

    private HttpClient() {
        // A cached pool creates threads as needed and reuses idle ones, with no upper bound.
        mExecutor = Executors.newCachedThreadPool();
    }

    public static HttpClient getInstance() {
        // Double-checked locking; the volatile field makes other threads see a fully built
        // instance.
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    public void doRequest(String url, String param, Map<String, String> header, HttpCallback callback) {
        mExecutor.execute(new HttpTask(url, param, header, callback));
    }

    public void download(String url, HttpFileCallback callback) {
        mExecutor.execute(new HttpFileTask(url, callback));
    }

    public void upload(String url, String filePath, HttpUploadFileTask.HttpUploadFileCallback callback) {
        mExecutor.execute(new HttpUploadFileTask(url, filePath, callback));
    }
}
