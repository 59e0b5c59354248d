// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// a view that the engine renders.
package com.tencent.grobot_hippy.mtt.hippy.uimanager;

public interface HippyViewBase {
    NativeGestureDispatcher getGestureDispatcher();

    void setGestureDispatcher(NativeGestureDispatcher dispatcher);
}
