// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// a module that native code calls on the script's side.
package com.tencent.grobot_hippy.mtt.hippy.modules.javascriptmodules;

public interface HippyJavaScriptModule {
}
