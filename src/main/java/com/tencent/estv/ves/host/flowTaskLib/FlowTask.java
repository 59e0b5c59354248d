/*
 * A single flow step; the dispatcher moves past it only when process, or work it starts, calls
 * next.
 */
package com.tencent.estv.ves.host.flowTaskLib;

public abstract class FlowTask<T> implements FlowRecord {

    @Override
    public Type getTaskType() {
        return Type.FLOW_RECORD_TYPE_TASK;
    }

    public abstract void process(T initData, FlowTaskDispatcher<T> dispatcher);
}
