/*
 * A native module exposed to Hippy JavaScript under the name in CLASSNAME. It lets scripts read
 * the core version through a promise and send messages to the debug log.
 */
package com.tencent.up.nb.core.hippyext.module;

import com.tencent.grobot_hippy.mtt.hippy.HippyEngineContext;
import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyMethod;
import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.grobot_hippy.mtt.hippy.common.HippyMap;
import com.tencent.grobot_hippy.mtt.hippy.modules.Promise;
import com.tencent.grobot_hippy.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.up.nb.core.utils.TLog;

@HippyNativeModule(name = JsCommonCoreModule.CLASSNAME)
public class JsCommonCoreModule extends HippyNativeModuleBase {

  /**
   * The annotation above uses this constant as the module name that JavaScript calls it by.
   */
  static final String CLASSNAME = "JsCommonCoreModule";

  public JsCommonCoreModule(HippyEngineContext context) {
    super(context);
  }

  // 通过Promise向JS返回核心版本号
  @HippyMethod(name = "getNBCoreVersion")
  public void getNBCoreVersion(Promise promise) {
    if (promise != null) {
      // Always resolves with the constant 1. A null promise is ignored.
      promise.resolve(1);
    }
  }

  @HippyMethod(name = "log")
  public void log(HippyMap params) {
    // Reads the "msg" key, so params must not be null.
    TLog.d("Weblog", params.getString("msg"));
  }

}
