/*
 * Watches MediaStore images for new screenshots and forwards each detection to a
 * ScreenshotCallback. The default callback is this object, whose onScreenCaptured passes the type
 * to native code. registerScreenshotTakenReceiver starts a background HandlerThread and registers
 * a ScreenshotContentObserver on it. unregisterScreenshotTakenReceiver undoes both, so the two
 * calls are meant to be paired.
 */
package com.tencent.quantum.screenshot;

import android.Manifest;
import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;

import com.evrivel.ue4.PermissionUtil;

public class Screenshot implements ScreenshotCallback {
    private ScreenCaptureCallback mScreenCaptureCallback;
    private Activity mActivity;
    private ScreenshotCallback mGameScreenCaptureCallback;

    private ScreenshotContentObserver screenshotContentObserver = null;
    private HandlerThread screenshotObserverHandlerThread = null;
    private Handler screenshotObserverhandler = null;

    public Screenshot(Activity activity, ScreenshotCallback callback)
    {
        mActivity = activity;
        // With no callback, detections go to this instance's onScreenCaptured and on to the native
        // onScreenshotTaken.
        if(callback != null)
            mGameScreenCaptureCallback = callback;
        else
            mGameScreenCaptureCallback = this;
    }

    public void onScreenCaptured(int type)
    {
        Log.d("Screenshot", "onScreenCaptured");
        onScreenshotTaken(type);
    }

    protected class ScreenCaptureCallback
    {
        ScreenshotCallback mGameScreenCaptureCallback;

        public ScreenCaptureCallback(ScreenshotCallback mGameScreenCaptureCallback)
        {
            this.mGameScreenCaptureCallback =  mGameScreenCaptureCallback;
        }

        public void onScreenCaptured()
        {
            if(mGameScreenCaptureCallback != null)
            {
                mGameScreenCaptureCallback.onScreenCaptured(0);
            }
        }
    }

    public void registerScreenshotTakenReceiver(String folders, String mimeTypes)
    {
        // Without read permission, nothing is registered and onScreenCaptured(-1) is called on
        // this instance, which reaches native code even when a custom callback was supplied.
        if(PermissionUtil.isPermissionGranted(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            screenshotObserverHandlerThread = new HandlerThread("screenshot_observer");
            screenshotObserverHandlerThread.start();
            // The observer's onChange runs on this thread's looper, which keeps its MediaStore
            // queries off the caller's thread.
            screenshotObserverhandler = new Handler(screenshotObserverHandlerThread.getLooper());

            screenshotContentObserver  = new ScreenshotContentObserver(screenshotObserverhandler, mActivity, mGameScreenCaptureCallback, folders, mimeTypes);
            // notifyForDescendants is true, so changes to individual image URIs under
            // EXTERNAL_CONTENT_URI are delivered as well.
            mActivity.getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, screenshotContentObserver
            );
        }
        else
        {
            onScreenCaptured(-1);
        }
    }

    public void unregisterScreenshotTakenReceiver()
    {
        if(screenshotContentObserver!=null)
        {
            mActivity.getContentResolver().unregisterContentObserver(screenshotContentObserver);
        }
        if(screenshotObserverHandlerThread!=null)
        {
            screenshotObserverHandlerThread.quitSafely();
        }
    }

    public native void onScreenshotTaken(int result);
}
