// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// a node's drawing state: the text layout of a text node.
package com.tencent.grobot_hippy.renderer.component;

import android.text.Layout;

public class Component {
    private Layout textLayout;

    public Layout getTextLayout() {
        return textLayout;
    }

    public void setTextLayout(Layout textLayout) {
        this.textLayout = textLayout;
    }
}
