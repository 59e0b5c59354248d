// Stand-in for the Jenny JNI generator's annotation (io.github.landerlyoung:jenny-annotation, not
// served here): it marks a class whose C++ proxy the generator writes, so that native code can
// call it. Nothing is generated in this build.
package io.github.landerlyoung.jenny;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface NativeProxy {
    boolean allMethods() default false;

    boolean allFields() default false;
}
