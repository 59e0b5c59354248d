package com.tencent.up.nb.core;

/**
 * -------- 返回相关的接口 ---------
 */
public interface NBCoreListener {

    /**
     * 页面加载完成后回调
     *
     * @param success: 是否成功
     * @param error:   错误信息说明
     */
    public void afterLoaded(boolean success, String error);

}
