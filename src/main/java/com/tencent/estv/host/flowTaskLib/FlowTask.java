package com.tencent.estv.host.flowTaskLib;

import com.tencent.estv.ves.host.flowTaskLib.FlowRecord;

/**
 * One step of a flow. The flow goes on only when process calls dispatcher.next(), and ends when it
 * calls dispatcher.error().
 */
public abstract class FlowTask<T> implements FlowRecord {

    @Override
    public Type getTaskType() {
        return Type.FLOW_RECORD_TYPE_TASK;
    }

    public abstract void process(T initData, FlowTaskDispatcher<T> dispatcher);
}
