/*
 * Runs a group of FlowTask objects in parallel for one dispatcher step, each submitted to the
 * shared cached pool from GeneralExecutor. The dispatcher sets its pending count to the group size
 * before calling process, and each task reports back through that same dispatcher.
 */
package com.tencent.estv.ves.host.flowTaskLib;

import java.util.List;

/**
 * 并行任务组
 *
 */
public class FlowMultiTask<T> implements FlowRecord {

    private final List<FlowTask<T>> mFlowRecords;

    public FlowMultiTask(List<FlowTask<T>> flowRecords) {
        mFlowRecords = flowRecords;
    }

    public List<FlowTask<T>> getFlowRecords() {
        return mFlowRecords;
    }

    @Override
    public Type getTaskType() {
        return Type.FLOW_RECORD_TYPE_MULTI_TASK;
    }


    void process(final T initData, final FlowTaskDispatcher<T> dispatcher) {
        for (final FlowTask<T> task : mFlowRecords) {
            GeneralExecutor.executor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.process(initData, dispatcher);
                    } catch (Exception e) {
                        // A task that throws is reported through error with the UNKNOWN_FAILED
                        // code and the exception message.
                        dispatcher.error(FlowTaskResult.ErrCode.UNKNOWN_FAILED.getValue(), e.getMessage());
                    }
                }
            });
        }
    }
}
