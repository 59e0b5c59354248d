// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// the stock text input view.
package com.tencent.grobot_hippy.mtt.hippy.views.textinput;

import android.content.Context;
import android.widget.EditText;

import com.tencent.grobot_hippy.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.NativeGestureDispatcher;

public class HippyTextInput extends EditText implements HippyViewBase {
    public HippyTextInput(Context context) {
        super(context);
    }

    @Override
    public NativeGestureDispatcher getGestureDispatcher() {
        return null;
    }

    @Override
    public void setGestureDispatcher(NativeGestureDispatcher dispatcher) {
    }
}
