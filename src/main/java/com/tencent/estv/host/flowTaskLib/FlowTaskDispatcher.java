/*
 * Runs a list of flow records in order against one shared initial object and reports the end or an
 * error on the main thread. Records are added with addRecord, then doDispatch starts the first
 * one. Each later step begins only when next is called on this dispatcher, which every task
 * receives. A multi-task step waits until next has been called once per contained task.
 */
package com.tencent.estv.host.flowTaskLib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.estv.ves.host.flowTaskLib.FlowRecord;

import java.util.ArrayList;
import java.util.List;

public class FlowTaskDispatcher<T> {
    private static final String TAG = "livesdk_FlowTask";

    private Handler mHandler;
    private final List<FlowRecord> mRecordList = new ArrayList<>();
    /**
     * -1 means not started. doTask increments it before reading, so the first record is index 0,
     * and doDispatch uses -1 to refuse a second start.
     */
    private int mRecordIndex = -1;
    private final T mInitData;
    private FlowTaskResult<T> mTaskResult;
    /**
     * Number of next calls still owed by the current multi-task step; it is 0 outside such a step.
     */
    private int mMultiCount = 0;

    /**
     * 构建一个FlowTaskDispatcher。
     *
     * @param initData 初始数据。
     */
    public FlowTaskDispatcher(T initData) {
        mInitData = initData;
    }

    private void doTask() {
        mRecordIndex++;
        if (mRecordIndex >= mRecordList.size()) {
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

        FlowRecord flowRecord = mRecordList.get(mRecordIndex);
        switch (flowRecord.getTaskType()) {
            case FLOW_RECORD_TYPE_TASK:
                FlowTask<T> task = (FlowTask<T>)flowRecord;
                task.process(mInitData, this);
                break;
            case FLOW_RECORD_TYPE_MULTI_TASK:
                FlowMultiTask<T> multiTask = (FlowMultiTask<T>)flowRecord;
                // Set before process so that tasks already finishing on executor threads see the
                // right count.
                mMultiCount = multiTask.getFlowRecords().size();
                multiTask.process(mInitData, this);
                break;
            default:
                break;
        }
    }

    private void postMainHandler(Runnable runnable) {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.post(runnable);
    }

    void addRecord(FlowRecord flowRecord) {
        mRecordList.add(flowRecord);
    }

    void doDispatch(FlowTaskResult<T> flowTaskResult) {
        if (mRecordIndex != -1) {
            throw new IllegalStateException("The FlowTaskExecutor only start once");
        }

        Log.e(TAG, String.format("doDispatch，record数量: %d", mRecordList.size()));
        mTaskResult = flowTaskResult;
        doTask();
    }

    /**
     * 任务异常。
     *
     * @param errorMsg 异常信息。
     */
    public void error(final String errorMsg) {
        Log.e(TAG, "执行异常:" + errorMsg);
        if (mTaskResult != null) {
            postMainHandler(new Runnable() {
                @Override
                public void run() {
                    mTaskResult.onError(errorMsg);
                }
            });
        }
    }

    /**
     * 完成当前任务。
     */
    public synchronized void next() {
        // Synchronized because multi-task members call this from different threads. With three
        // members the count goes 2, 1, 0, and only the third call advances; after a single task
        // the count is already 0, so one call advances.
        if (mMultiCount > 0) {
            mMultiCount--;
        }

        if (mMultiCount == 0) {
            doTask();
        }
    }
}
