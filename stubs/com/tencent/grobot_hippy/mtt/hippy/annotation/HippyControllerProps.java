// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// marks a controller's setter for one prop; the render manager calls it with the prop's value.
package com.tencent.grobot_hippy.mtt.hippy.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HippyControllerProps {
    String STRING = "string";
    String NUMBER = "number";
    String BOOLEAN = "boolean";

    String name();

    String defaultType() default STRING;

    String defaultString() default "";

    double defaultNumber() default 0;

    boolean defaultBoolean() default false;
}
