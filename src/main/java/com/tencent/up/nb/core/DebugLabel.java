/*
 * Draws a faint red banner with a fixed label, rotated diagonally into a screen corner, that can
 * be dragged and snaps to the nearest corner when released. The outer FrameLayout carries the
 * rotation and position, while the inner DebugTextView takes the touches and forwards them to
 * handleTouchEvent. The gesture fields are shared across the DOWN, MOVE and UP events of one
 * gesture. Holding still for over 500 ms opens DebugDialog with the same startup info.
 */
package com.tencent.up.nb.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DebugLabel extends FrameLayout {
    /**
     * Movement in raw pixels, on either axis, beyond which a press counts as a drag rather than a
     * click.
     */
    private static final float SWIPE_THRESHOLD = 50; // 滑动阈值
    private static final long LONG_CLICK_THRESHOLD = 500; // 长按阈值
    private static final int MARGIN_DP = 10;


    /**
     * Raw screen coordinates and the finger's offset from the view's position, recorded on
     * ACTION_DOWN and reused by the later events of the same gesture.
     */
    private float startX, startY, offsetX, offsetY, startTime, endX, endY;
    private boolean isClick = false;
    private final float marginPx;
    private final NBStartupInfo startupInfo;
    private DebugTextView textView;

    @SuppressLint("SetTextI18n")
    public DebugLabel(Context context, NBStartupInfo info) {
        super(context);
        startupInfo = info;
        // Converts the 10 dp margin to pixels; for example, density 3.0 gives a 30 px gap kept
        // from each parent edge.
        marginPx = getResources().getDisplayMetrics().density * MARGIN_DP;
        textView = new DebugTextView(context);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;
        addView(textView, lp);

        // Starts in the bottom-left orientation that snapping also uses (-135), with the text
        // turned 180 so that it reads upright.
        setRotation(-135);
        textView.setRotation(180);
    }

    private class DebugTextView extends TextView {

        @SuppressLint("SetTextI18n")
        public DebugTextView(Context context) {
            super(context);
            setText("测试环境");
            setTextColor(0xFFFFFFFF);
            setTypeface(null, Typeface.BOLD);
            setPadding(100, 5, 100, 5);
            setBackgroundColor(Color.argb(255, 255, 0, 0));
            setTextAlignment(TEXT_ALIGNMENT_CENTER);
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            setAlpha(50f / 255);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return handleTouchEvent(event);
        }
    }


    private boolean handleTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getRawX();
                startY = event.getRawY();
                startTime = event.getEventTime();
                isClick = true;
                // Keeps the same point of the view under the finger while dragging, instead of
                // jumping the view's corner to the finger.
                offsetX = startX - getX();
                offsetY = startY - getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float currentX = event.getRawX();
                float currentY = event.getRawY();
                float deltaX = currentX - startX;
                float deltaY = currentY - startY;

                // Once the gesture leaves the 50 px box it stays a drag until the finger lifts,
                // because isClick is reset only on ACTION_DOWN.
                if (isClick && (Math.abs(deltaX) > SWIPE_THRESHOLD || Math.abs(deltaY) > SWIPE_THRESHOLD)) {
                    isClick = false;
                }

                if (!isClick) {
                    float newX = currentX - offsetX;
                    float newY = currentY - offsetY;

                    ViewGroup parent = (ViewGroup) getParent();
                    if (parent != null) {
                        float parentWidth = parent.getWidth();
                        float parentHeight = parent.getHeight();

                        // Clamps the position to stay marginPx from each parent edge; for example,
                        // a parent 1080 wide, a view 200 wide and a 30 px margin allow x from 30
                        // to 850.
                        newX = Math.max(marginPx, Math.min(parentWidth - getWidth() - marginPx, newX));
                        newY = Math.max(marginPx, Math.min(parentHeight - getHeight() - marginPx, newY));

                        setX(newX);
                        setY(newY);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                endX = event.getRawX();
                endY = event.getRawY();

                float totalDeltaX = endX - startX;
                float totalDeltaY = endY - startY;
                float duration = event.getEventTime() - startTime;

                // A long press must still count as a click, last over 500 ms and end within 50 px
                // of the start; a short tap falls through to the corner snap below.
                if (isClick && duration > LONG_CLICK_THRESHOLD &&
                        Math.abs(totalDeltaX) < SWIPE_THRESHOLD && Math.abs(totalDeltaY) < SWIPE_THRESHOLD) {
                    new DebugDialog(getContext(), startupInfo).show();
                    return true;
                }

                ViewGroup parent = (ViewGroup) getParent();
                if (parent == null) {
                    return true;
                }
                float parentWidth = parent.getWidth();
                float parentHeight = parent.getHeight();
                float currentButtonX = getX();
                float currentButtonY = getY();

                // Compares the view's left and top edges with the parent's centre; for example, x
                // = 700 in a 1080-wide parent picks the right side.
                boolean closerToRight = currentButtonX > parentWidth / 2;
                boolean closerToBottom = currentButtonY > parentHeight / 2;

                if (closerToRight) {
                    setX(parentWidth - getWidth() - marginPx);
                    // Frame rotation for each corner: right-bottom 135, right-top 45, left-bottom
                    // -135, left-top -45.
                    setRotation(closerToBottom ? 135 : 45);

                } else {
                    setX(marginPx);
                    setRotation(closerToBottom ? -135 : -45);
                }

                if (closerToBottom) {
                    setY(parentHeight - getHeight() - marginPx);
                    // At the bottom the text adds 180 to the frame's rotation, so the net text
                    // angle is 45 or 315 and never upside down.
                    textView.setRotation(180);
                } else {
                    setY(marginPx);
                    textView.setRotation(0);
                }
                textView.setTextAlignment(closerToRight ? TEXT_ALIGNMENT_VIEW_END : TEXT_ALIGNMENT_VIEW_START);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 获取文本的宽度和高度
        textView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        // Measures the text without limits first to learn its natural size; the larger side
        // becomes the wanted edge of a square.
        int desiredWidth = textView.getMeasuredWidth();
        int desiredHeight = textView.getMeasuredHeight();

        // For example, a 300 x 40 text gives 300, so with unspecified specs the frame measures 300
        // x 300.
        int desiredSize = Math.max(desiredWidth, desiredHeight);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        // 计算 ViewGroup 的宽度
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(desiredSize, widthSize);
        } else {
            width = desiredSize;
        }

        // 计算 ViewGroup 的高度
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(desiredSize, heightSize);
        } else {
            height = desiredSize;
        }

        // Takes the smaller of the two resolved sides so the frame stays square, then measures the
        // text again, limited to that size.
        int finalSize = Math.min(width, height);
        width = MeasureSpec.makeMeasureSpec(finalSize, MeasureSpec.AT_MOST);
        height = MeasureSpec.makeMeasureSpec(finalSize, MeasureSpec.AT_MOST);
        textView.measure(width, height);
        setMeasuredDimension(finalSize, finalSize);
    }

}
