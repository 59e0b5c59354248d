// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// hands a view's touches to the script (none here).
package com.tencent.grobot_hippy.mtt.hippy.uimanager;

public class NativeGestureDispatcher {
}
