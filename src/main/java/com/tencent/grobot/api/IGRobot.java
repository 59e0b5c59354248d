package com.tencent.grobot.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface IGRobot {

    /**
     * 预拉取log上报配置
     *
     * @param configURL configURL
     */
    void prefetchLogConfig(@Nullable String configURL);

    /**
     * 初始化
     *
     * @param configURL configURL
     */
    void init(String configURL);
    
    /**
     * 初始化FFI相关资源
     */
    void initFFI();

    void OnSpeechToText(String str, int iRet);

    /**
     * 打开web拓展层
     *
     * @param configID configID
     */
    void showNativeView(String configID);

    /**
     * 显示指定类型界面
     */
    void showNativeView(int type, String url);

    /**
     * 关闭原生界面
     */
    void closeNativeView();

    /**
     * 关闭GCloud界面
     */
    void closeGCloudView();

    /**
     * 检查webview是否打开
     *
     * @return {@code true} 说明webview在前台显示
     * {@code false} 说明webview没有在显示
     */
    boolean isShowing();

    /**
     * 调用log打点
     *
     * @param priority <ul>
     *                 <li>Log.VERBOSE</li>
     *                 <li>Log.DEBUG</li>
     *                 <li>Log.INFO</li>
     *                 <li>Log.WARN</li>
     *                 <li>Log.ERROR</li>
     *                 <li>Log.ASSERT</li>
     *                 </ul>
     */
    void printLog(int priority, @Nullable String tag, @NonNull String msg);

    void onGlobalCallback(int eventId, String content);

    long loadSo(String libName, int rtldMode);
}
