// Stand-in for the avatar SDK's tracing library: a span's identity, which child spans name as
// their parent.
package com.tencent.zplan.zplantracing;

public final class ZPlanSpanContext {
    final String name;
    final ZPlanSpanContext parent;

    ZPlanSpanContext(String name, ZPlanSpanContext parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String toString() {
        return parent == null ? name : parent + "/" + name;
    }
}
