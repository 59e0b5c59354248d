/*
 * Builds a flow by appending records to a private dispatcher, then starts it once on the shared
 * pool. An array of tasks becomes one parallel group, while a single FlowRecord is added as is.
 */
package com.tencent.estv.ves.host.flowTaskLib;

import java.util.Arrays;

public class FlowTaskExecutor<T> {
    private FlowTaskDispatcher<T> mDispatcher;

    private FlowTaskExecutor(T initData) {
        mDispatcher = new FlowTaskDispatcher<>(initData);
    }

    public static <T> FlowTaskExecutor<T> create(T initData) {
        return new FlowTaskExecutor<>(initData);
    }

    public FlowTaskExecutor<T> addFlow(FlowTask<T>... flowTasks) {
        FlowMultiTask<T> flowMultiTask = new FlowMultiTask<>(Arrays.asList(flowTasks));
        mDispatcher.addRecord(flowMultiTask);
        return this;
    }

    public FlowTaskExecutor<T> addFlow(FlowRecord flowRecord) {
        mDispatcher.addRecord(flowRecord);
        return this;
    }

    public void execute() {
        execute(null);
    }

    public void execute(final FlowTaskResult<T> flowTaskResult) {
        // Dispatch starts on a pool thread, so execute returns at once; a second call throws from
        // doDispatch on that thread, not to the caller.
        GeneralExecutor.executor().execute(new Runnable() {
            @Override
            public void run() {
                mDispatcher.doDispatch(flowTaskResult);
            }
        });

    }

}
