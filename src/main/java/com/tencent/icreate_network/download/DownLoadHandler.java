/*
 * Moves download callbacks onto the main thread and passes them to one optional outer listener.
 * Worker code calls the send methods, which pack their arguments into an Object array and post a
 * Message to a Handler bound to the main Looper. handleMessage unpacks it by its what code and
 * calls the matching on method, which forwards to outerListener when one is set. The class also
 * implements IDownloadListener itself.
 */
package com.tencent.icreate_network.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class DownLoadHandler implements IDownloadListener {
    public static final int FAILURE_MESSAGE = 1;
    public static final int FINISH_MESSAGE = 3;
    public static final int START_MESSAGE = 2;
    public static final int SUCCESS_MESSAGE = 0;
    /**
     * Static and shared by all instances; here it is only read, for a one-time log line.
     */
    public static long diffTsFromServer;
    /**
     * Set once a message carrying a non-empty array is handled; being static, the log fires once
     * per process across all instances.
     */
    private static boolean isCheckTS;
    private Handler handler;
    private Looper looper = null;
    private final String LOG_TAG = "icreat_down";
    private IDownloadListener outerListener = null;

    /**
     * Static nested class, so it holds the outer instance only through the explicit mResponder
     * reference.
     */
    private static class ResponderHandler extends Handler {
        private final DownLoadHandler mResponder;

        ResponderHandler(DownLoadHandler responder, Looper looper) {
            super(looper);
            this.mResponder = responder;
        }

        public void handleMessage(Message message) {
            this.mResponder.handleMessage(message);
        }
    }

    public DownLoadHandler() {
        this.looper = Looper.getMainLooper();
        this.handler = new ResponderHandler(this, this.looper);
    }

    /**
     * Dispatch by what: 0 needs at least three items (Boolean, Long, String), 1 needs two (String,
     * Throwable), 2 needs one Float used as progress, and 3 carries none. Shorter arrays are
     * logged and skipped; wrong types throw ClassCastException, which is caught and printed so a
     * bad message does not escape into the main looper. Unknown codes are ignored.
     */
    private void handleMessage(Message message) {
        try {
            int i = message.what;
            if (i != 0) {
                if (i != 1) {
                    if (i != 2) {
                        if (i == 3) {
                            onFinish();
                        }
                    } else {
                        Object[] response = (Object[]) message.obj;
                        if (response != null && response.length >= 1) {
                            onProgress(((Float) response[0]).floatValue());
                        } else {
                            Log.e("icreat_down", "PROGRESS_MESSAGE didn't got enough params");
                        }
                    }
                } else {
                    Object[] response = (Object[]) message.obj;
                    if (response != null && response.length >= 2) {
                        onFailure((String) response[0], (Throwable) response[1]);
                    } else {
                        Log.e("icreat_down", "FAILURE_MESSAGE didn't got enough params");
                    }
                }
            } else {
                Object[] response = (Object[]) message.obj;
                if (response != null && response.length >= 3) {
                    onSuccess((Boolean) response[0], (Long) response[1], (String) response[2]);
                } else {
                    Log.e("icreat_down", "SUCCESS_MESSAGE didn't got enough params");
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // Example: the first success message has a three-item array, so the flag is set and
        // diffTsFromServer is logged; a finish message has a null obj and leaves the flag unset.
        try {
            if (!isCheckTS) {
                Object[] response2 = (Object[]) message.obj;
                if (response2 != null && response2.length >= 1) {
                    isCheckTS = true;
                    Log.e("icreat_down", " diffTsFromServer = " + diffTsFromServer);
                }
            }
        } catch (Exception e) {
            Log.e("icreat_down", "ex = " + e.toString());
        }
    }

    /**
     * Takes a message from the platform pool with this handler as its target.
     */
    private Message obtainMessage(int what, Object obj) {
        return Message.obtain(this.handler, what, obj);
    }

    private void sendMessage(Message msg) {
        this.handler.sendMessage(msg);
    }

    public void sendFailureMessage(String statusCode, Throwable throwable) {
        sendMessage(obtainMessage(1, new Object[]{statusCode, throwable}));
    }

    public void sendFinishMessage() {
        sendMessage(obtainMessage(3, (Object) null));
    }

    /**
     * Uses what 2, which handleMessage treats as progress.
     */
    public void sendProgressMessage(Float speed) {
        sendMessage(obtainMessage(2, new Object[]{speed}));
    }

    public void sendSuccessMessage(boolean isSuccess, Long bytesWritten, String path) {
        sendMessage(obtainMessage(0, new Object[]{Boolean.valueOf(isSuccess), bytesWritten, path}));
    }

    /**
     * Can be replaced at any time; queued messages reach whichever listener is set when they run,
     * and are dropped if it is null.
     */
    public void setOuterListener(IDownloadListener listener) {
        this.outerListener = listener;
    }

    public void onFailure(String statusCode, Throwable throwable) {
        if (this.outerListener != null) {
            this.outerListener.onFailure(statusCode, throwable);
        }
    }

    public void onFinish() {
        if (this.outerListener != null) {
            this.outerListener.onFinish();
        }
    }

    public void onProgress(float progress) {
        if (this.outerListener != null) {
            this.outerListener.onProgress(progress);
        }
    }

    public void onSuccess(boolean isSuccess, Long bytesWritten, String path) {
        if (this.outerListener != null) {
            this.outerListener.onSuccess(isSuccess, bytesWritten, path);
        }
    }
}
