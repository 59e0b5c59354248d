package com.tencent.estv.host.flowTaskLib;

import com.tencent.estv.ves.host.flowTaskLib.FlowRecord;
import com.tencent.estv.ves.host.flowTaskLib.GeneralExecutor;

import java.util.Arrays;

/**
 * Builds a flow of steps on one data object and runs it once, on a pool thread.
 */
public class FlowTaskExecutor<T> {
    private final FlowTaskDispatcher<T> mDispatcher;

    private FlowTaskExecutor(T initData) {
        mDispatcher = new FlowTaskDispatcher<>(initData);
    }

    public static <T> FlowTaskExecutor<T> create(T initData) {
        return new FlowTaskExecutor<>(initData);
    }

    /**
     * A single task is one step; several tasks form one step that runs them in parallel and goes
     * on when all of them called next().
     */
    public FlowTaskExecutor<T> addFlow(FlowRecord flowRecord) {
        mDispatcher.addRecord(flowRecord);
        return this;
    }

    @SafeVarargs
    public final FlowTaskExecutor<T> addFlow(FlowTask<T>... flowTasks) {
        mDispatcher.addRecord(new FlowMultiTask<>(Arrays.asList(flowTasks)));
        return this;
    }

    public void execute(final FlowTaskResult<T> flowTaskResult) {
        GeneralExecutor.executor().execute(new Runnable() {
            @Override
            public void run() {
                mDispatcher.doDispatch(flowTaskResult);
            }
        });
    }
}
