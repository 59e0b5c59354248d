/*
 * Hippy controller that takes over the "Text" component, creating XYAnimatedTextView views paired
 * with XYAnimatedTextRenderNode nodes. The view and these prop setters cast the node found through
 * RenderManager to that node type. Two extra props, "xyAnimationDuration" and "xyContentComplete",
 * are forwarded to the node, which drives the reveal and the completion event.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyController;
import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.ControllerManager;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.HippyViewController;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.RenderManager;
import com.tencent.grobot_hippy.renderer.node.RenderNode;

import java.util.Map;

@HippyController(name = "Text", dispatchWithStandardType = true, supportFlatten = true)
public class XYAnimatedTextViewController extends HippyViewController<XYAnimatedTextView> {

    /**
     * 覆写原有的 View 及 Node 实现
     */
    @Override
    protected View createViewImpl(Context context) {
        return new XYAnimatedTextView(context);
    }

    @Override
    protected RenderNode createRenderNode(int id, int pid, @Nullable Map<String, Object> props, @NonNull String className, @NonNull ControllerManager hippyController, boolean isLazy) {
        // The node type must match the casts in XYAnimatedTextView and in the setters below.
        // isLazy is passed through as the node's isVirtual argument.
        return new XYAnimatedTextRenderNode(id, pid, props, className, hippyController, isLazy);
    }

    /**
     * Hippy AnimatedText
     */
    @HippyControllerProps(name = "xyAnimationDuration", defaultType = HippyControllerProps.NUMBER, defaultNumber = 0)
    public void setTotalDurationMillis(XYAnimatedTextView textView, long durationMillis) {
        XYAnimatedTextRenderNode textRenderNode = (XYAnimatedTextRenderNode) RenderManager.getRenderNode(textView);
        if (textRenderNode != null) {
            textRenderNode.setTotalDurationMillis(durationMillis);
        }
    }

    /**
     * The node sends its completion event only after this is set to true.
     */
    @HippyControllerProps(name = "xyContentComplete", defaultType = HippyControllerProps.BOOLEAN)
    public void setContentComplete(XYAnimatedTextView textView, boolean completed) {
        XYAnimatedTextRenderNode textRenderNode = (XYAnimatedTextRenderNode) RenderManager.getRenderNode(textView);
        if (textRenderNode != null) {
            textRenderNode.setContentComplete(completed);
        }
    }

    @Override
    protected boolean handleGestureBySelf() {
        // Returns true, so this view handles gestures itself.
        return true;
    }
}
