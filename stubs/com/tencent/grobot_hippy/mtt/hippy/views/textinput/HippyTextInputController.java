// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// the stock "TextInput" controller: its views show the "value" prop.
package com.tencent.grobot_hippy.mtt.hippy.views.textinput;

import android.content.Context;
import android.view.View;

import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyController;
import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.HippyViewController;

@HippyController(name = "TextInput")
public class HippyTextInputController extends HippyViewController<HippyTextInput> {
    @Override
    protected View createViewImpl(Context context) {
        return new HippyTextInput(context);
    }

    @HippyControllerProps(name = "value")
    public void setValue(HippyTextInput view, String value) {
        view.setText(value);
    }
}
