/*
 * Render node that reveals its text progressively over a total duration and reports the end of the
 * reveal to script. Time accumulates across pauses: mAnimationPassedTime holds time already played
 * and mStartTimeMillis marks the start of the current run. getAnimationCharOffset, which the view
 * calls on each draw, turns that time into a visible character count, continuing from the
 * characters already shown when the run began. A new duration pauses the run and resumes it, so
 * growing text keeps its progress. The "xyAnimationDone" event is sent at most once, and only
 * after content is marked complete.
 */
package com.tencent.grobot.nb.component;

import android.text.Layout;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.grobot.api.system.Threads;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.ControllerManager;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.HippyViewEvent;
import com.tencent.grobot_hippy.renderer.component.Component;
import com.tencent.grobot_hippy.renderer.node.TextRenderNode;

import java.util.HashMap;
import java.util.Map;

/**
 * 自定义的 TextNode
 * 用于处理文本动画
 */
public class XYAnimatedTextRenderNode extends TextRenderNode {
    private long mTotalDurationMillis = 0L;  // 动画持续时间，单位毫秒
    private long mStartTimeMillis = 0L;      // 开始时间（系统时间戳）
    private long mAnimationPassedTime = 0L;  // 已经进行的时间
    private boolean mIsAnimating = false;    // 是否正在动画中

    private boolean mContentComplete = false; // 内容是否完整接收
    private int mLastVisibleCharsWhenAnimationStart = 0; // 动画中 上一次的持续显示的字符个数
    private int mCurVisibleChars = 0; // 动画中 本次显示的字符个数

    private boolean callbackTriggered = false; // 需要设置完成回调标记

    public XYAnimatedTextRenderNode(int id, int rootId, @NonNull String className, @NonNull ControllerManager controllerManager) {
        super(id, rootId, className, controllerManager);
    }

    public XYAnimatedTextRenderNode(int id, int rootId, @Nullable Map<String, Object> props, @NonNull String className, @NonNull ControllerManager controllerManager, boolean isVirtual) {
        super(id, rootId, props, className, controllerManager, isVirtual);
    }


    /**
     * 触发完成回调（仅当满足条件时触发）
     */
    private synchronized void triggerCompleteCallbackIfPossible() {
        // Returns early once the event was sent or while content is still incomplete.
        if (!needCallback()) {
            return;
        }

        View hostView = getHostView();
        // Without a host view the flag stays false, so a later stop or batch can still send the
        // event.
        if (hostView != null) {
            // 构造事件参数
            Map<String, Object> params = new HashMap<>();
            params.put("id", getId());

            // **通过Hippy触发JavaScript事件**（核心通信方式）
            new HippyViewEvent("xyAnimationDone").send(hostView, params);
            // 标记已触发
            callbackTriggered = true;
        }
    }

    @Override
    public void batchComplete() {
        // While animating, the event is left to stopAnimation. Nodes whose duration was never set
        // above 0 do not send it from here.
        super.batchComplete();
        if (this.mIsAnimating) {
            return;
        }

        // 全部文本渲染完成 & 动画结束
        if (this.mContentComplete && this.mTotalDurationMillis > 0) {
            // 全部文本渲染完成，直接抛出 完成事件
            triggerCompleteCallbackIfPossible();
        }
    }

    /**
     * 获取当前动画按照经过时间，需要显示的字符数偏移
     */
    public int getAnimationCharOffset() {
        // The total comes from the component's text layout, and is 0 when there is no layout.
        int totalChars = 0;
        if (getComponent() != null) {
            Layout layout = getComponent().getTextLayout();
            totalChars = (layout != null) ? layout.getText().length() : 0;
        }
        if (this.mIsAnimating && this.mTotalDurationMillis > 0) {
            // With no text there is nothing to reveal, so the run ends and may send the completion
            // event.
            if (totalChars == 0) {
                stopAnimation();
                return totalChars;
            }
            long currentTime = System.currentTimeMillis();
            // 计算 当前累计 耗时
            long elapsed = currentTime - mStartTimeMillis;
            // Progress is measured against the remaining time only. Example: total 3000, passed
            // 1000, elapsed 1000 gives 1000 / 2000 = 0.5. With 20 characters already shown and 60
            // in all, 40 * 0.5 + 20 = 40 characters are visible.
            float currentTtsAllTimeProgress = (float) elapsed / (mTotalDurationMillis - mAnimationPassedTime);
            float minProcess = Math.min(1.0f, currentTtsAllTimeProgress);

            float canShowSize = totalChars - mLastVisibleCharsWhenAnimationStart;
            // If the text did not grow beyond what was already shown, or the count reaches the
            // total, the full text is shown and the run ends.
            if (canShowSize > 0) {
                int curMayShowSize = (int) (canShowSize * minProcess + mLastVisibleCharsWhenAnimationStart);
                mCurVisibleChars = curMayShowSize;
                if (curMayShowSize < totalChars) {
                    return mCurVisibleChars;
                }
            }
            mCurVisibleChars = totalChars;
            stopAnimation();
        }
        return totalChars;
    }

    /**
     * 返回当前是否处于动画播放中
     *
     * @return true-正在动画中，false-动画停止
     */
    public boolean isAnimating() {
        return mIsAnimating;
    }

    /**
     * 是否需要触发文字播报完成回调
     */
    public boolean needCallback() {
        return !callbackTriggered && mContentComplete;
    }


    public void setContentComplete(boolean complete) {
        mContentComplete = complete;
    }

    /**
     * 设置 播报 持续总时长
     *
     * @param duration 动画时长
     */
    public void setTotalDurationMillis(long duration) {
        // Pauses without sending the event, so the elapsed time is banked before the new total
        // applies. Example: 1000 ms played and the total raised to 5000 resumes with 4000 ms left.
        if (this.mIsAnimating) {
            stopAnimation(false);
        }
        this.mTotalDurationMillis = duration;
        // When the new total is not above the time already played, nothing is running after the
        // pause, so stopAnimation returns at once and no event is sent here.
        if (this.mAnimationPassedTime < duration) {
            startAnimation();
        } else {
            stopAnimation();
        }
        notifyViewUpdate();
    }

    /**
     * 以当前时间点为起点，继续动画
     */
    public void startAnimation() {
        if (this.mIsAnimating) {
            return;
        }
        // There is nothing to play when no duration is set or all of it has already elapsed.
        if (this.mTotalDurationMillis <= 0 || this.mAnimationPassedTime >= this.mTotalDurationMillis) {
            return;
        }
        this.mStartTimeMillis = System.currentTimeMillis();
        this.mIsAnimating = true;
        notifyViewUpdate();
        // The captured start time identifies this run. The delayed stop acts only if this same run
        // is still going, so a pause and restart in between cancel its effect.
        final long startTimeMillis = this.mStartTimeMillis;
        // The timeout is the remaining time, not the full duration.
        final long delay = this.mTotalDurationMillis - this.mAnimationPassedTime;

        Threads.mainThread().postDelayed(() -> {
            if (this.mIsAnimating && startTimeMillis == mStartTimeMillis) {
                stopAnimation();
            }
        }, delay);

    }

    /**
     * 停止动画，并在必要时触发完成回调
     */
    public void stopAnimation() {
        stopAnimation(true);
    }

    /**
     * notifyComplete is false when a new duration only pauses the animation to restart it.
     */
    private void stopAnimation(boolean notifyComplete) {
        if (!this.mIsAnimating) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - this.mStartTimeMillis;

        // Accumulated time is clamped to the total, so a later progress calculation never starts
        // past the end.
        this.mAnimationPassedTime = this.mAnimationPassedTime + elapsed;
        this.mStartTimeMillis = 0L;
        this.mAnimationPassedTime = Math.min(this.mAnimationPassedTime, this.mTotalDurationMillis);

        // The next run reveals onward from the characters visible now.
        mLastVisibleCharsWhenAnimationStart = mCurVisibleChars;
        if (notifyComplete) {
            triggerCompleteCallbackIfPossible();
        }
        this.mIsAnimating = false;

        notifyViewUpdate();
    }

    private void notifyViewUpdate() {
        // Assumes the host view is an XYAnimatedTextView, which XYAnimatedTextViewController
        // creates.
        XYAnimatedTextView view = (XYAnimatedTextView) getHostView();
        if (view != null) {
            view.invalidate();
        }
    }
}
