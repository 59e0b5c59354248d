// Stand-in for the avatar SDK's tracing library: a span keeps its attributes and how it ended;
// nothing is reported anywhere.
package com.tencent.zplan.zplantracing;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ZPlanSpan {
    private final ZPlanSpanContext context;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private String status;

    ZPlanSpan(ZPlanSpanContext context) {
        this.context = context;
    }

    public ZPlanSpanContext getContext() {
        return context;
    }

    public void updateAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void endOk() {
        status = "ok";
    }

    public void endError(String message) {
        status = "error: " + message;
    }

    @Override
    public String toString() {
        return context + " " + attributes + " " + status;
    }
}
