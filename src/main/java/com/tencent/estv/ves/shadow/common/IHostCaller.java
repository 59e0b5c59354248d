package com.tencent.estv.ves.shadow.common;

/**
 * 插件统一调用，由<b>host实现，供plugin使用</b>的接口
 */
public interface IHostCaller {

    /**
     * 调用host中的方法
     *
     * @param method 调用的方法名
     * @param params 调用的方法参数
     * @param callback 结果回调
     */
    void callHostMethod(String method, String params, HostCallback callback);

    /**
     * host调用结果{@link IHostCaller#callHostMethod(String, String, HostCallback)}的回调
     */
    interface HostCallback{
        /**
         * Same shape as PluginCallback.onResult, but a separate type, so one cannot be passed
         * where the other is expected.
         */
        void onResult(int errorCode, String errorMsg);
    }
}
