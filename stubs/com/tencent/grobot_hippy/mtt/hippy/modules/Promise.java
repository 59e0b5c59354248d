// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// the answer that a native module's method gives the script; it keeps what was resolved.
package com.tencent.grobot_hippy.mtt.hippy.modules;

public class Promise {
    private volatile Object value;

    public void resolve(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
