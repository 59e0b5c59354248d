package com.tencent.estv.host.flowTaskLib;

/**
 * How a flow ended, delivered on the main thread: with its data, or with the message of the step
 * that failed.
 */
public interface FlowTaskResult<T> {
    void onResult(T initData);

    void onError(String errorMsg);
}
