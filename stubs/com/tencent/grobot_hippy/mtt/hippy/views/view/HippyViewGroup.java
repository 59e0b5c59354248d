// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// the stock container view.
package com.tencent.grobot_hippy.mtt.hippy.views.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.tencent.grobot_hippy.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.NativeGestureDispatcher;

public class HippyViewGroup extends FrameLayout implements HippyViewBase {
    public HippyViewGroup(Context context) {
        super(context);
    }

    /** The end of a batch of changes to this view. */
    public void onBatchComplete() {
    }

    @Override
    public NativeGestureDispatcher getGestureDispatcher() {
        return null;
    }

    @Override
    public void setGestureDispatcher(NativeGestureDispatcher dispatcher) {
    }
}
