package com.tencent.grobot.nb.component;

import android.content.Context;

import com.tencent.grobot_hippy.mtt.hippy.views.textinput.HippyTextInput;

/**
 * The view of the "TextInput" component (XYEditTextController).
 */
public class XYEditText extends HippyTextInput {
    public XYEditText(Context context) {
        super(context);
    }
}
