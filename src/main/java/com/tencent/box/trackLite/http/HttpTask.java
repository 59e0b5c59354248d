/*
 * Runs one HTTP request on whatever thread calls run() and delivers the outcome to an HttpCallback
 * on a private HandlerThread made in the constructor. doRequestSync picks an HTTPS or HTTP
 * connection by URL prefix and sends an anonymous HttpBasicRequest built from the task's headers.
 * It wraps the body, code and message in an HttpResponse; any failure becomes code -1. run treats
 * only code 200 as success. The mIsDestroyed flag is shared by all paths: cleanup sets it once,
 * clears the handler queue, ends the thread and drops the callback, and each entry point checks it
 * first.
 */
package com.tencent.box.trackLite.http;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each instance serves one run: run ends by scheduling cleanup, and after that every request
 * method returns early.
 */
public class HttpTask implements Runnable {

    private String mUrl;
    private String mParam;
    private Map<String, String> mHeader;
    private HttpCallback mCallback;

    /**
     * With DEBUG on, non-200 codes and the cleanup steps are logged. LOG_TRAFFIC off keeps the
     * URL, headers and body out of the log.
     */
    private static final boolean DEBUG = true;
    private static final boolean LOG_TRAFFIC = false;
    private static final String TAG = "HttpTask";

    // 连接超时10s
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    // 读取超时 10s
    private static final int READ_TIMEOUT = 10 * 1000;

    // 销毁标志位
    private AtomicBoolean mIsDestroyed = new AtomicBoolean(false);
    // 用于异步回调的Handler
    private Handler mHandler;
    /**
     * One thread per task, named with its creation time in ms; it ends in cleanup.
     */
    private HandlerThread mHandlerThread;

    public HttpTask(String url, String param, Map<String, String> header, HttpCallback callback) {
        mUrl = url;
        mParam = param;
        mHeader = header;
        mCallback = callback;
        
        // 初始化HandlerThread和Handler用于异步回调
        mHandlerThread = new HandlerThread("HttpTaskThread-" + System.currentTimeMillis());
        // The thread must be started before getLooper, which waits until the thread has prepared
        // its looper.
        mHandlerThread.start();
        // Binding the Handler to that looper makes callbacks and the deferred cleanup run on the
        // task's own thread, not on the request thread.
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * 销毁HttpTask，清理所有资源
     */
    public void destroy() {
        // Same as cleanup, so a second call, or one after run has finished, does nothing.
        cleanup();
    }

    /**
     * 同步执行HTTP请求
     * @param url 请求URL
     * @return HttpResponse 响应结果
     */
    public HttpResponse doRequestSync(String url) {
        // Sends no body data.
        return doRequestSync(url, null, "application/x-www-form-urlencoded");
    }

    /**
     * 同步执行HTTP请求
     * @param url 请求URL
     * @param data 请求数据
     * @return HttpResponse 响应结果
     */
    public HttpResponse doRequestSync(String url, String data) {
        byte[] d = null;
        // A null data makes getBytes throw NullPointerException, which is swallowed here. d stays
        // null and the request goes out without a body.
        try {
            d = data.getBytes("UTF-8");
        } catch (Exception e) {
        }

        if (d == null) {
            return doRequestSync(url, null, "application/x-www-form-urlencoded");
        }
        return doRequestSync(url, d, "application/x-www-form-urlencoded");
    }

    /**
     * 同步执行HTTP请求
     * @param url 请求URL
     * @param data 请求数据
     * @param contentType 内容类型
     * @return HttpResponse 响应结果
     */
    public HttpResponse doRequestSync(String url, byte[] data, String contentType) {
        // A destroyed task answers with code -1 and "Task destroyed" instead of throwing.
        if (mIsDestroyed.get()) {
            Log.w(TAG, "HttpTask is destroyed, cannot execute request");
            return createErrorResponse(-1, "Task destroyed");
        }
        // A null or empty content type falls back to form-urlencoded.
        if (TextUtils.isEmpty(contentType)) {
            contentType = "application/x-www-form-urlencoded";
        }

        BaseConnection connection = null;
        try {
            connection = getConnection(url);
            // contentType is reassigned above, so the anonymous class below needs this unchanging
            // copy. url is never reassigned and is captured as is.
            final String finalContentType = contentType;
            HttpBasicRequest request = new HttpBasicRequest() {
                                                     @Override
                                                     public Map<String, String> getHeader() {
                                                         // The headers are the map given to the constructor,
                                                         // the same for every call on this task, whatever url
                                                         // is passed.
                                                         return mHeader;
                                                     }

                                                     @Override
                                                     public String getUrl() {
                                                         return url;
                                                     }

                                                     @Override
                                                     public String getContentType() {
                                                         return finalContentType;
                                                     }

                                                     @Override
                                                     public HttpResponseHandler getResponseHandler() {
                                                         // With no response handler, the synchronous path
                                                         // takes the result from executeRequest's return
                                                         // value.
                                                         return null;
                                                     }
                                                 };
            // Without data, the request's data field keeps its default.
            if (data != null) {
                request.data = data;
            }
            // Returns null if cleanup ran between the check above and this call. The response body
            // is then null while the code still comes from the connection.
            String responseBody = executeRequest(request, connection);

            HttpResponse httpResponse = new HttpResponse();
            httpResponse.response = responseBody;
            // Code and message are read after the request, as the connection reports them.
            httpResponse.code = connection.getResponseCode();
            httpResponse.msg = connection.getResponseMessage();

            // Only logs; non-200 responses are still returned normally.
            if (DEBUG) {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Code:" + connection.getResponseCode() + ";Message:" + connection.getResponseMessage());
                }
            }

            return httpResponse;
        } catch (Exception e) {
            // Any Exception, including a bad URL or a connection error, becomes code -1 with the
            // exception's message; nothing is thrown to the caller.
            Log.e(TAG, "Request failed", e);
            return createErrorResponse(-1, "Request failed: " + e.getMessage());
        } finally {
            // The connection is closed on success and on failure. A disconnect error is only
            // logged and does not replace the response already chosen.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Log.w(TAG, "Failed to disconnect connection", e);
                }
            }
        }
    }

    /**
     * 创建错误响应
     */
    private HttpResponse createErrorResponse(int code, String msg) {
        // An error response carries no body; callers tell it apart by code -1.
        HttpResponse response = new HttpResponse();
        response.code = code;
        response.msg = msg;
        response.response = null;
        return response;
    }

    /**
     * 获取连接对象
     */
    private BaseConnection getConnection(String url) {
        // startsWith is case-sensitive, so only a lowercase "https:" prefix selects
        // HttpsConnection. Every other URL uses HttpConnection, and a null url throws, which
        // callers turn into code -1.
        if (url.startsWith("https:")) {
            return new HttpsConnection(url);
        } else {
            return new HttpConnection(url);
        }
    }

    /**
     * 执行请求的核心方法
     */
    private String executeRequest(HttpBasicRequest request, BaseConnection connection) {
        // Checked again because cleanup can run on another thread after doRequestSync's own check.
        if (mIsDestroyed.get()) {
            Log.w(TAG, "HttpTask is destroyed, cannot execute request");
            return null;
        }
        
        String url = request.getUrl();

        // LOG_TRAFFIC is a compile-time false, so this dump and the one after the response are
        // skipped unless it is changed.
        if (LOG_TRAFFIC) {
            Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            Log.w(TAG, request.getClass().toString());
            Log.w(TAG, url);
            if (request.getHeader() != null) {
                for (Map.Entry<String, String> entry : request.getHeader().entrySet()) {
                    Log.w(TAG, entry.getKey() + " = " + entry.getValue());
                }
            }
            if (request.data != null) {
                Log.w(TAG, new String(request.data));
            }
            Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        }

        // 更新请求时间
        request.setRequestTime(System.currentTimeMillis() / 1000);
        // The request time is whole seconds, so 12345678 ms is stored as 12345. doRequest blocks
        // until the response or an error arrives, and any exception goes to the caller's catch.
        String result = connection.doRequest(request);

        if (LOG_TRAFFIC) {
            Log.w(TAG, request.getClass().toString());
            Log.w(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            Log.w(TAG, String.valueOf(result));
            Log.w(TAG, String.valueOf(connection.getResponseCode()));
            Log.w(TAG, String.valueOf(connection.getResponseMessage()));
            Log.w(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        }

        return result;

    }

    /**
     * 执行HTTP请求
     * @param request 基础请求对象
     */
    private void executeRequest(HttpBasicRequest request) {
        if (mIsDestroyed.get()) {
            Log.w(TAG, "HttpTask is destroyed, cannot execute request");
            return;
        }
        
        String url = request.getUrl();
        BaseConnection connection = null;
        try {
            connection = getConnection(url);
            String responseBody = executeRequest(request, connection);
            
            // 检查是否已销毁
            if (mIsDestroyed.get()) {
                Log.w(TAG, "HttpTask is destroyed during request execution");
                return;
            }
            
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                if (request.getResponseHandler() != null) {
                    request.getResponseHandler().onResponse(connection.getResponseCode(), responseBody);
                }
            } else {
                if (request.getResponseHandler() != null) {
                    if (TextUtils.isEmpty(responseBody)) {
                        if (DEBUG) {
                            Log.e(TAG, request.getClass().getName());
                            Log.e(TAG, "responseBody is null");
                        }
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
        } catch (Exception e) {
            Log.e(TAG, "Request execution failed", e);
            if (request.getResponseHandler() != null && !mIsDestroyed.get()) {
                try {
                    request.getResponseHandler().onResponse(-1, "Request failed: " + e.getMessage());
                } catch (Exception handlerException) {
                    Log.e(TAG, "Response handler failed", handlerException);
                }
            }
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Log.w(TAG, "Failed to disconnect connection", e);
                }
            }
        }
    }

    @Override
    public void run() {
        // A task already destroyed skips the request. The return comes before the try, so no
        // second cleanup is scheduled.
        if (mIsDestroyed.get()) {
            Log.w(TAG, "HttpTask is destroyed, skipping execution");
            return;
        }
        
        try {
            // mParam comes from the constructor; a null mParam sends the request without a body.
            HttpResponse response = doRequestSync(mUrl, mParam);
            
            // 通过回调线程分发结果
            if (mIsDestroyed.get()) {
                Log.w(TAG, "HttpTask is destroyed during request, skipping callback");
                return;
            }
            
            // Only exactly 200 counts as success. Other codes, including other 2xx codes and the
            // -1 error responses, go to onFail with their code and message.
            if (response.code == 200) {
                onSuccess(response.response);
            } else {
                onFail(response.code, response.msg);
            }
        } catch (Throwable e) {
            // 通过回调线程分发错误
            if (!mIsDestroyed.get()) {
                onFail(-1, "inner error");
            }
            Log.e(TAG, "HttpTask execution failed", e);
        } finally {
            // Always destroys the task, whether the request succeeded, failed or threw: after the
            // callback posted above has run, on the same looper.
            Handler handler = mHandler;
            // mHandler is null once cleanup has run, and post returns false when the looper is
            // already quitting. Either way cleanup runs right here, where compareAndSet makes a
            // repeat call harmless.
            if (handler == null || !handler.post(this::cleanup)) {
                cleanup();
            }
        }
    }

    /**
     * 在回调线程中调用成功回调
     */
    private void onSuccess(final String response) {
        // The flag and callback are checked twice: here before posting, and again inside the
        // runnable, because cleanup can null mCallback between posting and running. A throwing
        // callback is only logged, so it does not end the handler thread.
        if (mCallback != null && !mIsDestroyed.get()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mIsDestroyed.get() && mCallback != null) {
                        try {
                            mCallback.onSuccess(response);
                        } catch (Exception e) {
                            Log.e(TAG, "Callback onSuccess failed", e);
                        }
                    }
                }
            });
        }
    }

    /**
     * 在回调线程中调用失败回调
     */
    private void onFail(final int code, final String msg) {
        // Works like onSuccess. code is the HTTP code from the response, or -1 for local failures.
        if (mCallback != null && !mIsDestroyed.get()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mIsDestroyed.get() && mCallback != null) {
                        try {
                            mCallback.onFail(code, msg);
                        } catch (Exception e) {
                            Log.e(TAG, "Callback onFail failed", e);
                        }
                    }
                }
            });
        }
    }

    /**
     * 检查是否已销毁
     */
    public boolean isDestroyed() {
        // Once true, it stays true; no code clears the flag.
        return mIsDestroyed.get();
    }

    /**
     * 清理资源的统一方法
     */
    public void cleanup() {
        // compareAndSet lets only the first caller do the work. Later or concurrent calls from
        // destroy or from run's finally do nothing.
        if (mIsDestroyed.compareAndSet(false, true)) {
            if (DEBUG) {
                Log.d(TAG, "HttpTask cleanup started");
            }
            
            // 清理Handler队列
            if (mHandler != null) {
                // Drops callbacks still queued, so a destroy() from outside before the posted
                // result has run means the callback is never called.
                mHandler.removeCallbacksAndMessages(null);
            }
            
            // 安全退出HandlerThread
            if (mHandlerThread != null) {
                try {
                    // quitSafely lets messages already due finish, then ends the loop. It exists
                    // from API 18 on, hence the version check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        mHandlerThread.quitSafely();
                    }
                    // 等待线程完成 (not from the thread itself, when cleanup runs on it)
                    if (Thread.currentThread() != mHandlerThread) {
                        // Waits up to 1000 ms for the thread to end. When cleanup was posted by
                        // run, it runs on this thread, and joining itself would just sit out the
                        // full timeout because the thread cannot end while waiting.
                        mHandlerThread.join(1000);
                    }
                } catch (InterruptedException e) {
                    Log.w(TAG, "HandlerThread cleanup interrupted", e);
                    // Restores the interrupt flag the caught exception cleared, so code further up
                    // the stack still sees the interrupt.
                    Thread.currentThread().interrupt();
                }
            }
            
            // 清理其他资源
            mCallback = null;
            // Clearing mHandler makes run's finally call cleanup directly, which is then a no-op.
            // The cleared mCallback stops any runnable already taken off the queue from calling
            // it.
            mHandler = null;
            mHandlerThread = null;
            
            if (DEBUG) {
                Log.d(TAG, "HttpTask cleanup completed");
            }
        }
    }
}
