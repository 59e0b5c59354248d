// Stand-in for the Jenny JNI generator's annotation (see NativeProxy): a method that native code
// calls.
package io.github.landerlyoung.jenny;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface NativeMethodProxy {
}
