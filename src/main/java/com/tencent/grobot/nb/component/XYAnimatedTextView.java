/*
 * Text view that draws its full text first and then, while its render node is animating, masks the
 * part not yet revealed. Everything below the line holding the cut character is erased, and from
 * that character rightward a white-to-transparent horizontal gradient fades the text out. Each
 * animated draw posts another invalidate, so frames keep coming until the node stops animating.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.Layout;
import android.view.View;

import androidx.annotation.NonNull;

import com.tencent.grobot.common.ViewUtils;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.RenderManager;
import com.tencent.grobot_hippy.mtt.hippy.views.text.HippyTextView;
import com.tencent.grobot_hippy.renderer.component.Component;
import com.tencent.grobot_hippy.renderer.node.RenderNode;

import java.util.Map;

public class XYAnimatedTextView extends HippyTextView {

    /**
     * Uses DST_IN with a gradient shader, so existing pixels keep only as much alpha as the
     * gradient has at that point.
     */
    private Paint fadePaint;
    private Paint solidPaint;

    private final Rect tmpRect = new Rect();

    // 动态渐变宽度（默认水平渐变）
    private float gradientWidth = 0f;
    private float lastFontSize = 0;

    // 复用的重绘 Runnable
    private final Runnable mInvalidateRunnable = XYAnimatedTextView.this::invalidate;

    // 渐变相关成员变量
    private LinearGradient fadeGradient;
    private final Matrix gradientMatrix = new Matrix();

    public XYAnimatedTextView(Context context) {
        super(context);
        init();
    }

    private void init() {
        fadePaint = new Paint();
        fadePaint.setAntiAlias(true);
        PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        fadePaint.setXfermode(mode);
        // Fully transparent with DST_IN, so the rectangles it draws erase what is under them.
        solidPaint = new Paint();
        solidPaint.setAntiAlias(true);
        solidPaint.setColor(Color.argb(0, 255, 255, 255));
        solidPaint.setXfermode(mode);
        // The hardware layer lets the DST_IN modes act on this view's own pixels instead of on
        // what lies behind it.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Builds the fade gradient from the node's "fontSize" prop, with a width of three font sizes
     * converted from dp to px, for example fontSize 16 gives 48 dp. It returns early when the prop
     * is missing.
     */
    void initGradient() {
        RenderNode renderNode = RenderManager.getRenderNode(this);
        if (renderNode == null) return;
        Map<String, Object> props = renderNode.getProps();
        if (props == null || !props.containsKey("fontSize")) {
            return;
        }
        Object fontSizeObj = renderNode.getProps().get("fontSize");
        if (fontSizeObj == null) {
            return;
        }
        float fontSize = ((Number) fontSizeObj).floatValue();
        // An unchanged font size reuses the existing shader.
        if (fontSize == lastFontSize) return;
        lastFontSize = fontSize;
        gradientWidth = ViewUtils.dip2px(getContext(), fontSize * 3);

        // 创建水平方向线性渐变：不透明白色 -> 透明白色
        int[] colors = {Color.WHITE, 0x00FFFFFF};
        float[] stops = {0.0f, 1.0f};

        // The gradient spans x from 0 to gradientWidth, and CLAMP leaves everything past that
        // fully transparent. applyGradientMask shifts it to the cut position.
        fadeGradient = new LinearGradient(
                0, 0, gradientWidth, 0,  // 水平方向渐变
                colors,
                stops,
                Shader.TileMode.CLAMP
        );
        fadePaint.setShader(fadeGradient);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        XYAnimatedTextRenderNode renderNode = (XYAnimatedTextRenderNode) RenderManager.getRenderNode(this);
        if (renderNode == null || !renderNode.isAnimating()) {
            return;
        }
        // This call can itself end the animation, so the state is checked again and the full text
        // stays unmasked.
        int cutIndex = renderNode.getAnimationCharOffset();
        if (!renderNode.isAnimating()) {
            return;
        }
        applyGradientMask(canvas, cutIndex);
        // 确保动画持续
        post(mInvalidateRunnable);
    }

    private void applyGradientMask(Canvas canvas, int cutIndex) {
        Layout layout = getLayout();
        if (layout == null) return;

        initGradient();

        if (layout.getLineCount() == 0) {
            return;
        }
        int length = layout.getText().length();
        // The clamp maps cutIndex == length onto the last character's line.
        int curDrawLineIndex = layout.getLineForOffset(Math.min(cutIndex, length - 1));
        canvas.save();

        calculateTextBounds(layout, curDrawLineIndex, tmpRect);

        // 以行为单位 遮罩一行
        canvas.drawRect(0, tmpRect.bottom, getWidth(), getHeight(), solidPaint);

        // 当前不能略过最后一个渐变被遮罩的字
        if (cutIndex < length && fadeGradient != null) {
            // 计算渐变起点（当前被遮罩字符的左侧）
            float gradientStart = layout.getPrimaryHorizontal(Math.min(cutIndex, length - 1));
            gradientMatrix.reset();
            gradientMatrix.postTranslate(gradientStart, 0);  // 渐变起点对齐字符
            fadeGradient.setLocalMatrix(gradientMatrix);

            // Inside this rect, the first gradientWidth pixels fade from opaque to clear and the
            // rest of the line is erased.
            canvas.drawRect(gradientStart, tmpRect.top,
                    tmpRect.right, tmpRect.bottom, fadePaint);

        }
        canvas.restore();
    }

    /**
     * 根据对齐方式计算文字 left 的位置
     */
    private void calculateTextBounds(@NonNull Layout layout, int curDrawLineIndex, @NonNull Rect targetRect) {
        // getLineBounds gives the line's top and bottom and the layout's width. The rect is then
        // shifted by the alignment, for example a 300 px view and a 200 px layout centred start at
        // 50.
        layout.getLineBounds(curDrawLineIndex, targetRect);
        int textWidth = (int) (targetRect.width());
        int width = getWidth();

        // 处理水平位置
        final int left;
        Layout.Alignment alignment = layout.getAlignment();
        if (alignment == Layout.Alignment.ALIGN_CENTER) {
            left = (width - textWidth) / 2;
        } else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
            left = width - textWidth;
        } else {
            left = 0;
        }

        // 处理垂直位置
        int nextLine = curDrawLineIndex + 1;
        int bottom;
        if (nextLine < layout.getLineCount()) {
            bottom = layout.getLineTop(nextLine);
        } else {
            bottom = getHeight();
        }
        targetRect.bottom = bottom;
        targetRect.offset(left, 0);
    }

    /**
     * Uses the render node's component layout, which the node also uses to count characters.
     */
    private Layout getLayout() {
        RenderNode node = RenderManager.getRenderNode(this);
        if (null != node) {
            Component component = node.getComponent();
            if (null != component) {
                return component.getTextLayout();
            }
        }
        return null;
    }
}
