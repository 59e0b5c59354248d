/*
 * Acts as a process-wide singleton holding SDK state that is shared between components: init
 * parameters, local switches, auth result, tab config, the host and game callers, broadcasting
 * settings and common info. Every field is public, mutable and unsynchronized, and each reads
 * null, false or 0 until some code assigns it.
 */
package com.tencent.estv.ves.shadow.common;

public class PluginDataHolder {

    /**
     * Uses the holder idiom: Holder is initialized on the first getInstance call, and the JVM's
     * class initialization guarantees one instance even under concurrent first calls.
     */
    public static PluginDataHolder getInstance(){
        return Holder.INSTANCE;
    }

    private static final class Holder{
        private static final PluginDataHolder INSTANCE = new PluginDataHolder();
    }


    /**
     * 注册请求初始化sdk的参数
     */
    public InitParamBean initParam;

    /**
     * 本地用于测试，区分测试环境
     */
    public LocalSwitchBean localSwitch;

    /**
     * auth 接口请求返回参数
     */
    public AuthBean authBean;

    public TabConfigBean tabConfigBean;

    public String productId;

    public String appConfig;

    public IHostCaller hostCaller;

    /**
     * One of the IGameCaller implementations, such as the native-bridge, Unity or in-process
     * callers.
     */
    public IGameCaller gameCaller;

    public String recordParam;

    public boolean shouldSpBroadcasting;

    public String broadcastingEncoder;

    public String broadcastingProductId;

    public int broadcastingState;

    public CommonInfo commonInfo;



    private PluginDataHolder() {
    }

    /**
     * Omits hostCaller, gameCaller, recordParam, broadcastingProductId, broadcastingState and
     * commonInfo. Nested beans print through their own toString, or as null when unset.
     */
    @Override
    public String toString() {
        return "PluginDataHolder{" +
                "initParam=" + initParam +
                ", localSwitch=" + localSwitch +
                ", authBean=" + authBean +
                ", tabConfigBean=" + tabConfigBean +
                ", productId=" + productId +
                ", appConfig='" + appConfig + '\'' +
                ", shouldSpBroadcasting='" + shouldSpBroadcasting + '\'' +
                ", broadcastingEncoder='" + broadcastingEncoder + '\'' +
                '}';
    }
}
