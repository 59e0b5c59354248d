/*
 * Tracks whether the app is in the foreground through activity lifecycle callbacks on one shared
 * instance. Two mechanisms run side by side. A started/stopped counter asks the host-side notifier
 * through Shadow.callMethod to report foreground or background when it crosses zero. A
 * resumed/paused pair sets the flag read by isForeground, with a 500 ms grace period so moving
 * between activities does not flip it. init registers the instance with the Application and unInit
 * removes it; lifecycle callbacks and the delayed check both run on the main thread.
 */
package com.tencent.estv.ves.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tencent.estv.shadow.dynamic.host.EnterCallback;
import com.tencent.estv.ves.host.Shadow;
import com.tencent.estv.ves.manager.BroadcastingState;
import com.tencent.estv.ves.shadow.common.PluginDataHolder;

import java.util.Map;

public class ForegroundCheck implements Application.ActivityLifecycleCallbacks {

    public static ForegroundCheck getInstance() {
        return Holder.INSTANCE;
    }

    private ForegroundCheck() {
    }
    private static final String TAG = "vessdk__ForegroundCheck";
    /**
     * Milliseconds a pause must last, with no resume in between, before the app is treated as
     * backgrounded.
     */
    private static final int CHECK_DELAY = 500;
    /**
     * Starts false and only becomes true after the first onActivityResumed.
     */
    private boolean foreground = false;
    private boolean paused = true;
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable check;

    public boolean isForeground() {
        return foreground;
    }

    /**
     * Registration errors are logged and swallowed, so a failed init leaves the flags at their
     * start values.
     */
    public void init(Application application) {
        try {
            application.registerActivityLifecycleCallbacks(this);
        } catch (Exception e) {
            L.e(TAG, "init error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void unInit(Application application) {
        try {
            application.unregisterActivityLifecycleCallbacks(this);
        } catch (Exception e) {
            L.e(TAG, "unInit error : " + e.getMessage());
            e.printStackTrace();
        }
    }
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        L.e(TAG, "onActivityCreated");
    }

    @Override
    public void onActivityStarted(Activity activity) {

        L.d(TAG, "onActivityStarted : " + activity.getLocalClassName() + ", count = " + count);
        // The notify runs only on the step out of zero started activities. count starts at 1, so a
        // stop must first bring it down to 0.
        if (count == 0) {
            L.d(TAG, "监听到应用进入前台");
            // The broadcasting state only affects logging here; the notify call below runs in any
            // state.
            if (PluginDataHolder.getInstance().broadcastingState != BroadcastingState.BROADCASTING) {
                L.d(TAG, "method notifyGameToForeground, BroadcastingState = " + PluginDataHolder.getInstance().broadcastingState);
            }
            String hostClass = "com.tencent.estv.broadcasting.gamenotify.GameNotifyUtil";
            String hostMethod = "notifyGameToForeground";
            String hostParams = "";

            try {
                L.d(TAG, "method " + hostMethod + " real exec");
                // The callback only logs, and its results never feed back into count or
                // foreground. Exceptions from the reflective call are caught, so count++ below
                // still runs.
                Shadow.callMethod(activity, hostClass, hostMethod, hostParams, new EnterCallback() {
                    @Override
                    public void onShowLoadingView(View view) {
                        L.d(TAG, "method " + hostMethod + " onShowLoadingView ");
                    }

                    @Override
                    public void onCloseLoadingView() {
                        L.d(TAG, "method " + hostMethod + " onCloseLoadingView ");
                    }

                    @Override
                    public void onEnterComplete() {
                        L.d(TAG, "method " + hostMethod + " onEnterComplete ");
                    }

                    @Override
                    public void onLoadComplete(Map<String, Object> map) {
                    }

                    @Override
                    public void onEnterError(String error) {
                        L.d(TAG, "method " + hostMethod + " onEnterError :  " + error);
                    }
                });
            } catch (Exception e) {
                L.e(TAG, "method " + hostMethod + " err, message= " + e.getMessage());
            }

        }



        count++;
    }

    /**
     * Number of started activities not yet stopped, starting at 1; it is public, so other code can
     * read or change it.
     */
    public int count = 1;

    @Override
    public void onActivityStopped(Activity activity) {
        L.d(TAG, "onActivityStopped : " + activity.getLocalClassName() + ", count = " + count);

        // Decrementing before the check means the stop of the last started activity takes count to
        // 0 and sends the background notify.
        count--;
        if (count == 0) {
            L.d(TAG, "监听到应用进入后台");
            if (PluginDataHolder.getInstance().broadcastingState != BroadcastingState.BROADCASTING) {
                L.d(TAG, "method notifyGameToBackground, BroadcastingState = " + PluginDataHolder.getInstance().broadcastingState);
            }

            String hostClass = "com.tencent.estv.broadcasting.gamenotify.GameNotifyUtil";
            String hostMethod = "notifyGameToBackground";
            String hostParams = "";

            try {
                L.d(TAG, "method finishBroadcasting real exec");
                Shadow.callMethod(activity, hostClass, hostMethod, hostParams, new EnterCallback() {
                    @Override
                    public void onShowLoadingView(View view) {
                        L.d(TAG, "method " + hostMethod + " onShowLoadingView ");
                    }

                    @Override
                    public void onCloseLoadingView() {
                        L.d(TAG, "method " + hostMethod + " onCloseLoadingView ");
                    }

                    @Override
                    public void onEnterComplete() {
                        L.d(TAG, "method " + hostMethod + " onEnterComplete ");
                    }

                    @Override
                    public void onLoadComplete(Map<String, Object> map) {
                    }

                    @Override
                    public void onEnterError(String error) {
                        L.d(TAG, "method " + hostMethod + " onEnterError :  " + error);
                    }
                });

            } catch (Exception e) {
                L.e(TAG, "method " + hostMethod + " err, message= " + e.getMessage());
            }

        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (handler == null) {
            return;
        }
        // Each pause replaces any pending check, so only the latest pause's 500 ms timer can clear
        // foreground.
        paused = true;
        if (check != null) {
            handler.removeCallbacks(check);
        }
        check = new Runnable() {
            @Override
            public void run() {
                if (foreground && paused) { //延迟后仍处于暂停状态，视为进入后台
                    foreground = false;
                }
            }
        };
        handler.postDelayed(check, CHECK_DELAY);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Cancelling the pending check keeps a quick pause then resume, such as moving between two
        // activities, from marking the app as background.
        paused = false;
        foreground = true;

        if (check != null && handler != null) {
            handler.removeCallbacks(check);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }


    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialisation
     * makes that construction happen once even across threads.
     */
    private static class Holder {
        private static final ForegroundCheck INSTANCE = new ForegroundCheck();
    }
}
