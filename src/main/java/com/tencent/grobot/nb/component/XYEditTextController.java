/*
 * Registers a controller under Hippy's "TextInput" name that keeps HippyTextInputController's
 * behaviour but creates XYEditText views.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.view.View;

import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyController;
import com.tencent.grobot_hippy.mtt.hippy.views.textinput.HippyTextInputController;

@HippyController(name = "TextInput")
public class XYEditTextController extends HippyTextInputController {
    @Override
    protected View createViewImpl(Context context) {
        return new XYEditText(context);
    }
}
