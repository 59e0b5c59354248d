// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// builds a native module when a script first calls it.
package com.tencent.grobot_hippy.mtt.hippy.common;

public interface Provider<T> {
    T get();
}
