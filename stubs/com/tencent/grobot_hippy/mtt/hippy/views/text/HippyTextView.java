// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// the stock text view: it draws the text layout of its render node.
package com.tencent.grobot_hippy.mtt.hippy.views.text;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.view.View;

import com.tencent.grobot_hippy.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.NativeGestureDispatcher;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.RenderManager;
import com.tencent.grobot_hippy.renderer.node.RenderNode;

/**
 * It keeps no gesture dispatcher: set ignores its argument and get gives null, unlike Hippy, whose
 * text view stores the one it is given.
 */
public class HippyTextView extends View implements HippyViewBase {
    public HippyTextView(Context context) {
        super(context);
    }

    private Layout textLayout() {
        RenderNode node = RenderManager.getRenderNode(this);
        return node == null ? null : node.getComponent().getTextLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Layout layout = textLayout();
        if (layout == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(resolveSize(layout.getWidth(), widthMeasureSpec), resolveSize(layout.getHeight(), heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = textLayout();
        if (layout != null) {
            layout.draw(canvas);
        }
    }

    @Override
    public NativeGestureDispatcher getGestureDispatcher() {
        return null;
    }

    @Override
    public void setGestureDispatcher(NativeGestureDispatcher dispatcher) {
    }
}
