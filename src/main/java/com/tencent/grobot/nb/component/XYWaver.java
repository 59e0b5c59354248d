package com.tencent.grobot.nb.component;

import android.content.Context;
import android.view.View;

/**
 * A wave view; XYRadarChatController names it.
 */
public class XYWaver extends View {
    public XYWaver(Context context) {
        super(context);
    }
}
