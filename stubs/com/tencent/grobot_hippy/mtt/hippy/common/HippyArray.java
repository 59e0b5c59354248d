// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// the array that crosses between scripts and native code.
package com.tencent.grobot_hippy.mtt.hippy.common;

import java.util.ArrayList;
import java.util.List;

public class HippyArray {
    private final List<Object> list = new ArrayList<>();

    public int size() {
        return list.size();
    }

    public Object get(int index) {
        return list.get(index);
    }

    public String getString(int index) {
        Object value = list.get(index);
        return value == null ? null : value.toString();
    }

    public void pushObject(Object value) {
        list.add(value);
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
