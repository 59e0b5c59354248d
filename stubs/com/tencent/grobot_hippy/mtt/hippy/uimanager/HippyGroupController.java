// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// the controller of a component that holds other views.
package com.tencent.grobot_hippy.mtt.hippy.uimanager;

import android.view.ViewGroup;

public abstract class HippyGroupController<T extends ViewGroup> extends HippyViewController<T> {
}
