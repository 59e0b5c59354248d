// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// the base of a native module.
package com.tencent.grobot_hippy.mtt.hippy.modules.nativemodules;

import com.tencent.grobot_hippy.mtt.hippy.HippyEngineContext;

public class HippyNativeModuleBase {
    protected final HippyEngineContext mContext;

    public HippyNativeModuleBase(HippyEngineContext context) {
        this.mContext = context;
    }
}
