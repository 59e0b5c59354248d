// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// a text's node. At the end of each batch it lays out the "text" prop (with fontSize in dp,
// color and fontFamily, whose typeface the engine's font adapter gives) for its host view.
package com.tencent.grobot_hippy.renderer.node;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import com.tencent.grobot_hippy.mtt.hippy.adapter.font.DefaultFontScaleAdapter;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.ControllerManager;

import java.util.Map;

/**
 * Only the text, fontSize, color and fontFamily props shape the layout built here, while Hippy's
 * text also honours props such as fontWeight, lineHeight and numberOfLines.
 */
public class TextRenderNode extends RenderNode {
    public TextRenderNode(int id, int rootId, String className, ControllerManager controllerManager) {
        this(id, rootId, null, className, controllerManager, false);
    }

    public TextRenderNode(int id, int rootId, Map<String, Object> props, String className,
                          ControllerManager controllerManager, boolean isVirtual) {
        super(id, rootId, props, className, controllerManager, isVirtual);
    }

    @Override
    public void batchComplete() {
        View host = getHostView();
        if (host == null) {
            return;
        }
        Map<String, Object> props = getProps();
        String text = props.containsKey("text") ? String.valueOf(props.get("text")) : "";
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        float density = host.getResources().getDisplayMetrics().density;
        paint.setTextSize(props.get("fontSize") instanceof Number ? ((Number) props.get("fontSize")).floatValue() * density : 14 * density);
        if (props.get("color") instanceof String) {
            paint.setColor(Color.parseColor((String) props.get("color")));
        }
        DefaultFontScaleAdapter fonts = getControllerManager().getContext().getParams().fontScaleAdapter;
        if (fonts != null && props.get("fontFamily") instanceof String) {
            Typeface typeface = fonts.getCustomTypeface((String) props.get("fontFamily"), Typeface.NORMAL);
            if (typeface != null) {
                paint.setTypeface(typeface);
            }
        }
        int width = host.getWidth() > 0 ? host.getWidth() : (int) Math.ceil(Layout.getDesiredWidth(text, paint));
        getComponent().setTextLayout(StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(width, 1)).build());
        host.requestLayout();
        host.invalidate();
    }
}
