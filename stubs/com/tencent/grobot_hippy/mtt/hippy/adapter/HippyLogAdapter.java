// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// receives the engine's log lines.
package com.tencent.grobot_hippy.mtt.hippy.adapter;

public interface HippyLogAdapter {
    void log(int priority, String tag, String msg);
}
