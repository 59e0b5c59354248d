// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// the script's event inbox. With no script behind it, it keeps each event that native code sends
// (name and payload, oldest first) for the caller that plays the script's part.
package com.tencent.grobot_hippy.mtt.hippy.modules.javascriptmodules;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventDispatcher implements HippyJavaScriptModule {
    public final List<Map.Entry<String, Object>> received = new CopyOnWriteArrayList<>();

    public void receiveNativeEvent(String eventName, Object params) {
        received.add(new AbstractMap.SimpleEntry<>(eventName, params));
    }

    public void receiveUIComponentEvent(int id, String eventName, Object params) {
        received.add(new AbstractMap.SimpleEntry<>(eventName, params));
    }
}
