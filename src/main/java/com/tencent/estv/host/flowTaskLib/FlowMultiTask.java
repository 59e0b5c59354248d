/*
 * Bundles several FlowTask objects into one step of a FlowTaskDispatcher run. The dispatcher reads
 * FLOW_RECORD_TYPE_MULTI_TASK from getTaskType, sets its pending count to the list size, then
 * calls process, which hands every task the same initial data and dispatcher.
 */
package com.tencent.estv.host.flowTaskLib;

import com.tencent.estv.ves.host.flowTaskLib.FlowRecord;
import com.tencent.estv.ves.host.flowTaskLib.GeneralExecutor;

import java.util.List;

public class FlowMultiTask<T> implements FlowRecord {
    private final List<FlowTask<T>> mFlowRecords;

    /**
     * FlowMultiTask的构造，一组FlowTask对象的集合。
     *
     * @param flowRecords 任务列表
     */
    public FlowMultiTask(List<FlowTask<T>> flowRecords) {
        mFlowRecords = flowRecords;
    }

    /**
     * 获取任务列表。
     *
     * @return 任务列表
     */
    public List<FlowTask<T>> getFlowRecords() {
        return mFlowRecords;
    }

    @Override
    public Type getTaskType() {
        return Type.FLOW_RECORD_TYPE_MULTI_TASK;
    }

    void process(final T initData, final FlowTaskDispatcher<T> dispatcher) {
        for (final FlowTask<T> task : mFlowRecords) {
            // Each task is submitted separately to GeneralExecutor, so process returns before the
            // tasks finish.
            GeneralExecutor.executor().execute(new Runnable() {
                @Override
                public void run() {
                    task.process(initData, dispatcher);
                }
            });
        }
    }
}
