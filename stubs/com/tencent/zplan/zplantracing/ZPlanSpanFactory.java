// Stand-in for the avatar SDK's tracing library: starts a span under its parent.
package com.tencent.zplan.zplantracing;

public final class ZPlanSpanFactory {
    private ZPlanSpanFactory() {
    }

    public static ZPlanSpan startSpan(String name, ZPlanSpanContext parent) {
        return new ZPlanSpan(new ZPlanSpanContext(name, parent));
    }
}
