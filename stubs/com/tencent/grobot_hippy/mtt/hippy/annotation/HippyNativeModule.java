// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// names a native module that scripts call.
package com.tencent.grobot_hippy.mtt.hippy.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HippyNativeModule {
    String name();
}
