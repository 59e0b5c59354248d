/*
 * ImageView that plays a frame sequence by loading each URL in imageUrls in turn through
 * ImageService. A java.util.Timer ticks every period milliseconds on its own thread and posts
 * imageRunnable to the main thread, where showImage loads the current frame and advances
 * playOrder. After repeatCount full passes it stops. Playback starts on attach or through
 * startImageAnimation(true), but only while the view is attached and has URLs. Detaching stops it,
 * and alreadyAnimated blocks a restart while a timer is already ticking.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.grobot.R;
import com.tencent.grobot.api.system.Threads;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.core.IImageLoadCallback;
import com.tencent.grobot.image.ImageService;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.NativeGestureDispatcher;
import com.tencent.up.nb.core.utils.TLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class XYAnimatedImageView extends ImageView implements HippyViewBase {
    /**
     * Set to null by stopAnimation, and both the timer task and imageRunnable check for null to
     * drop ticks after a stop.
     */
    private Timer playTimer = new Timer();
    /**
     * Index in imageUrls of the frame the next tick will load.
     */
    private int playOrder = 0;
    private ArrayList<String> imageUrls = new ArrayList<>();
    /**
     * Number of full passes before stopping. A value of 0 stops after one pass, the same as 1,
     * because the check is repeatTimes >= repeatCount.
     */
    private int repeatCount = 1;
    private int repeatTimes = 0;

    private Context context;
    /**
     * Length of one full pass in milliseconds, set from seconds by setDuration.
     */
    private int playDuration = 1;
    /**
     * Milliseconds between frames, recomputed from playDuration each time a timer is started.
     */
    private int period = 50;

    /**
     * Set by the first timer tick and cleared by stopAnimation, so further start requests are
     * ignored while frames are playing.
     */
    private boolean alreadyAnimated = false;

    /**
     * Written by attach and detach, and checked before starting and before showing each frame.
     */
    private AtomicBoolean hasAttachToWindows = new AtomicBoolean(false);

    public XYAnimatedImageView(Context context) {
        this(context, null);
    }

    public XYAnimatedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XYAnimatedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        setScaleType(ScaleType.CENTER_CROP);
        setBackgroundResource(R.drawable.translate);
    }

    Runnable imageRunnable = new Runnable() {
        @Override
        public void run() {
            TLog.d("animate", "order = " + playOrder);
            // Drops a frame that was already queued when the view stopped or was detached.
            if (null != playTimer && hasAttachToWindows.get()) {
                showImage();
            }
        }
    };

    private void showImage() {
        // With no URLs there is nothing to cycle, so the timer is torn down.
        if (null == imageUrls || imageUrls.size() == 0) {
            stopAnimation();
            return;
        }

        ImageService mImageService = (ImageService) GRobotManager.getInstance().getServices(ImageService.class.getSimpleName());
        Drawable targetDrawable = null;
        // Context.getDrawable exists only from API 21, so older devices load without a
        // placeholder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            targetDrawable = getContext().getDrawable(R.drawable.translate);
        }
        if (mImageService != null && playOrder <= imageUrls.size() - 1) {
            // 小动画需要设置 占位图
            mImageService.load(getContext(),
                    imageUrls.get(playOrder),
                    null,
                    targetDrawable,
                    0, null, new IImageLoadCallback() {

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onResourceReady(@NonNull Drawable resource) {
                            setImageDrawable(resource);
                        }
                    });
        }
        // The index advances even when ImageService is missing, so the pass and its repeat count
        // still complete without loading anything.
        playOrder++;

        // Example with 3 URLs and repeatCount 2: ticks show 0,1,2, wrap with repeatTimes 1, show
        // 0,1,2 again, wrap with repeatTimes 2, then stop.
        if (playOrder > imageUrls.size() - 1) {
            playOrder = 0;
            repeatTimes++;
            if (repeatTimes >= repeatCount) {
                stopAnimation();
            }
        }
    }

    /**
     * Resets playback fully: the timer is cancelled, the counters are reset, any queued frame is
     * removed from the main thread, and alreadyAnimated is cleared so a later start is accepted.
     */
    private void stopAnimation() {
        TLog.e("animate", "stopAnimation");
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        playOrder = 0;
        repeatTimes = 0;
        Threads.mainThread().removeCallbacks(imageRunnable);
        alreadyAnimated = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        hasAttachToWindows.set(true);
        // Starts playback on attach if URLs were already set.
        startImageAnimation(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        hasAttachToWindows.set(false);
        TLog.e("animate", "onDetachedFromWindow stopAnimation");
        stopAnimation();
    }

    public void setDuration(double duration) {
        // Seconds are converted to whole milliseconds, for example 1.5 becomes 1500.
        this.playDuration = (int) (duration * 1000);
    }

    /**
     * Only replaces the list. It does not start playback, which begins on attach or on
     * startImageAnimation.
     */
    public void setImageUrls(ArrayList<String> urls) {
        imageUrls.clear();
        imageUrls.addAll(urls);
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    @Nullable
    @Override
    public NativeGestureDispatcher getGestureDispatcher() {
        return null;
    }

    @Override
    public void setGestureDispatcher(@Nullable NativeGestureDispatcher gestureDispatcher) {

    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
    }


    /**
     * Does nothing without URLs or while detached. With animating true it replaces any timer with
     * a new one whose period is playDuration split evenly over the frames, for example 1000 ms
     * over 4 URLs gives 250 ms. The first frame appears after one period. The default playDuration
     * of 1 gives max(1, 0), which is 1 ms.
     */
    public void startImageAnimation(boolean animating) {
        TLog.e("animate", "showImage");
        if (null == imageUrls || imageUrls.size() == 0) {
            return;
        }
        if (hasAttachToWindows.get()) {
            if (alreadyAnimated) {
                TLog.e("animate", "showImage return");
                return;
            }
            if (animating) {
                if (playTimer != null) {
                    stopAnimation();
                }
                playTimer = new Timer();

                period = Math.max(1, playDuration / imageUrls.size());

                playTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the timer thread, so the frame work is handed to the main thread
                        // by post.
                        if (playTimer != null) {
                            alreadyAnimated = true;
                            Threads.mainThread().post(imageRunnable);
                        }
                    }
                }, period, period);
            } else {
                // animating false stops playback and resets it to the first frame.
                stopAnimation();
            }
        }
    }


}
