/*
 * Makes a Hippy view group that can be dragged by a finger, but only after script code switches
 * dragging on. While the flag is off, touches go to the children first. Once startDragging sets
 * it, each move shifts the view by the change in the pointer's screen position through offsetPos,
 * which can clamp the move to the parent and sends a "dragOffset" event in dp. Up or cancel then
 * sends "dragEnd" with the total shift since the last down and clears the flag. Every down records
 * the start position and the pointer position, whether or not dragging is on.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.tencent.grobot_hippy.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.HippyViewEvent;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.NativeGestureDispatcher;
import com.tencent.grobot_hippy.mtt.hippy.utils.PixelUtil;
import com.tencent.grobot_hippy.mtt.hippy.views.view.HippyViewGroup;

import java.util.HashMap;

public class XYDraggableClient extends HippyViewGroup implements HippyViewBase {

    /**
     * When true, offsetPos keeps the view inside its parent; set through the "boundaryLimit" prop.
     */
    private boolean hasBoundaryLimit = false;

    /**
     * Set only by startDragging and cleared on up or cancel. While it is true, children get no
     * touch events.
     */
    private boolean isDragging = false;


    /**
     * View position at the last ACTION_DOWN; onDragStop subtracts it from the current position to
     * get the total drag.
     */
    private float startX = 0;
    private float startY = 0;
    /**
     * Screen coordinates of the previous event, so each move applies only the change since the
     * last one.
     */
    private float lastRawX = 0;
    private float lastRawY = 0;

    public XYDraggableClient(@NonNull Context context) {
        super(context);
    }

    /**
     * Moves the view by the given pixel amounts. With the limit on, it clamps them so the view
     * stays inside the parent. Example: parent width 1000, child 200, x 750, xOffset 100 gives
     * maxXOffset 800-750=50, so the view moves 50. A parent of width 0 leaves the maximum
     * unbounded. The minimum -curX stops x going below 0.
     */
    private void offsetPos(int xOffset, int yOffset) {
        float curX = getX();
        float curY = getY();

        int minXOffset, maxXOffset, minYOffset, maxYOffset;
        maxXOffset = maxYOffset = Integer.MAX_VALUE;
        minXOffset = (int) -curX;
        minYOffset = (int) -curY;

        if (hasBoundaryLimit) {
            View parent = (View) getParent();
            if (parent != null) {
                int parentWidth = parent.getWidth();
                int parentHeight = parent.getHeight();
                int childWidth = getWidth();
                int childHeight = getHeight();
                if (parentWidth > 0 && childWidth > 0) {
                    maxXOffset = (int) (Math.max(0, parentWidth - childWidth) - curX);
                } else {
                    maxXOffset = Integer.MAX_VALUE;
                }
                if (parentHeight > 0 && childHeight > 0) {
                    maxYOffset = (int) (Math.max(0, parentHeight - childHeight) - curY);
                } else {
                    maxYOffset = Integer.MAX_VALUE;
                }
            }

            xOffset = Math.max(minXOffset, Math.min(maxXOffset, xOffset));
            yOffset = Math.max(minYOffset, Math.min(maxYOffset, yOffset));
        }

        // offsetLeftAndRight moves the layout bounds, so later getX calls see the new position.
        if (xOffset != 0) {
            offsetLeftAndRight(xOffset);
        }

        if (yOffset != 0) {
            offsetTopAndBottom(yOffset);
        }

        // Reports the offset actually applied, after clamping, converted to dp. The event is sent
        // even when both offsets are 0.
        HashMap<String, Object> dragOffset = new HashMap<>();
        dragOffset.put("x", PixelUtil.px2dp(xOffset));
        dragOffset.put("y", PixelUtil.px2dp(yOffset));
        HashMap<String, Object> event = new HashMap<>();
        event.put("dragOffset", dragOffset);
        new HippyViewEvent("dragOffset").send((View) this, event);
    }

    /**
     * Total shift since the last down, in dp. Example: startX 100 and getX 340 report the dp value
     * of 240 px.
     */
    private void onDragStop() {
        if (!isDragging) {
            return;
        }

        HashMap<String, Object> dragTotalOffset = new HashMap<>();
        dragTotalOffset.put("x", PixelUtil.px2dp(getX() - startX));
        dragTotalOffset.put("y", PixelUtil.px2dp(getY() - startY));
        HashMap<String, Object> event = new HashMap<>();
        event.put("dragOffset", dragTotalOffset);
        new HippyViewEvent("dragEnd").send((View) this, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Recorded on every down, so the drag is measured from where this gesture began.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastRawX = ev.getRawX();
            lastRawY = ev.getRawY();
            startX = getX();
            startY = getY();
        }

        // Children see the event first. If one consumes it, this view does no drag handling for
        // that event.
        if (!isDragging) {
            if (super.dispatchTouchEvent(ev)) { // 首先对孩子View进行消费
                return true;
            }
        }

        final int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    onDragStop();
                    // The flag is cleared only after onDragStop, whose guard needs it still set.
                    isDragging = false;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    float rawX = ev.getRawX();
                    float rawY = ev.getRawY();
                    // Pixel change since the previous event. Example: raw x going from 300 to
                    // 312.7 moves the view by (int)12.7 = 12.
                    float offsetX = rawX - lastRawX;
                    float offsetY = rawY - lastRawY;
                    offsetPos((int) offsetX, (int) offsetY);
                    lastRawX = rawX;
                    lastRawY = rawY;
                    return true;
                }
        }
        return false;
    }

    public void setBoundaryLimit(boolean boundaryLimit) {
        this.hasBoundaryLimit = boundaryLimit;
    }

    /**
     * Only sets the flag. Movement starts with the next ACTION_MOVE, measured from the pointer
     * position stored at the last event.
     */
    public void startDragging() {
        isDragging = true;
    }

    /**
     * No native gesture dispatcher is used; touch handling is done entirely in dispatchTouchEvent.
     */
    @Override
    public NativeGestureDispatcher getGestureDispatcher() {
        return null;
    }

    @Override
    public void setGestureDispatcher(NativeGestureDispatcher nativeGestureDispatcher) {

    }
}
