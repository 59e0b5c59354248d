/*
 * Runs a flow's records in order over one shared input object, moving forward each time next is
 * called and delivering onResult or onError on the main thread. A plain task runs on whichever
 * thread called doTask, while a parallel group fans out to the pool and the step ends once every
 * member has called next.
 */
package com.tencent.estv.ves.host.flowTaskLib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FlowTaskDispatcher<T> {
    private static final String TAG = "vessdk_FlowTask";
    private final List<FlowRecord> mRecordList = new ArrayList<>();
    private final T mInitData;
    private FlowTaskResult<T> mTaskResult;
    private int mRecordIndex = -1;
    private Handler mHandler;
    //多任务时控制异步数量
    private int mMultiCount = 0;

    public FlowTaskDispatcher(T initData) {
        mInitData = initData;
    }

    private void doTask() {
        // Past the last record the flow is done: with two records, the third doTask sees index 2
        // and posts onResult with the original input, and with no records the first call already
        // lands here.
        if (++mRecordIndex >= mRecordList.size()) {
            Log.e(TAG, "执行结束");
            if (mTaskResult != null) {
                postMainHandler(new Runnable() {
                    @Override
                    public void run() {
                        mTaskResult.onResult(mInitData);
                    }
                });
            }
            return;
        }
        FlowRecord record = mRecordList.get(mRecordIndex);
        switch (record.getTaskType()) {
            case FLOW_RECORD_TYPE_TASK:
                final FlowTask<T> task = (FlowTask<T>) record;
                task.process(mInitData, this);
                break;
            case FLOW_RECORD_TYPE_MULTI_TASK:
                final FlowMultiTask<T> flowMultiTask = (FlowMultiTask<T>) record;
                // Set before process starts the tasks, so an early next from a fast task is
                // counted down instead of advancing the flow.
                mMultiCount = flowMultiTask.getFlowRecords().size();
                flowMultiTask.process(mInitData, this);
                break;
        }
    }

    private void postMainHandler(Runnable runnable) {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.post(runnable);
    }

    void addRecord(FlowRecord record) {
        mRecordList.add(record);
    }


    void doDispatch(FlowTaskResult<T> taskResult) {
        if (mRecordIndex != -1) {
            throw new IllegalStateException("The FlowTaskExecutor only start once");
        }
        Log.e(TAG, String.format("doDispatch，record数量: %d", mRecordList.size()));
        mTaskResult = taskResult;
        doTask();
    }

    public void error(final int errorCode, final String errorMsg) {
        Log.e(TAG, "执行异常, code:" + errorCode + ", msg : " + errorMsg);
        if (mTaskResult != null) {
            postMainHandler(new Runnable() {
                @Override
                public void run() {
                    mTaskResult.onError(errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Posts onResult with the caller's data instead of the initial input; it leaves the record
     * index alone, so no further record starts from this call.
     */
    public synchronized void interrupt(final T data) {
        if (mTaskResult != null) {
            postMainHandler(new Runnable() {
                @Override
                public void run() {
                    mTaskResult.onResult(data);
                }
            });
        }
    }

    public synchronized void next() {
        // In a parallel group of three, the calls bring the count from 3 to 2 to 1 to 0 and only
        // the third runs doTask; with a count of zero, a single task advances at once.
        if (mMultiCount > 0) {
            --mMultiCount;
        }
        if (mMultiCount == 0) {
            doTask();
        }
    }
}
