/*
 * Tags each step of a flow so the dispatcher can choose how to run it.
 */
package com.tencent.estv.ves.host.flowTaskLib;

public interface FlowRecord {

    enum Type {
        FLOW_RECORD_TYPE_TASK,
        FLOW_RECORD_TYPE_THREAD,
        FLOW_RECORD_TYPE_MULTI_TASK
    }

    Type getTaskType();
}
