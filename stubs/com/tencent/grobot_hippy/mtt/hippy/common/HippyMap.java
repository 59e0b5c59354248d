// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// the map that crosses between scripts and native code.
package com.tencent.grobot_hippy.mtt.hippy.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class HippyMap {
    private final Map<String, Object> map = new LinkedHashMap<>();

    public void pushString(String key, String value) {
        map.put(key, value);
    }

    public void pushObject(String key, Object value) {
        map.put(key, value);
    }

    public Object get(String key) {
        return map.get(key);
    }

    public String getString(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public Set<Map.Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
