/*
 * Process-wide singleton that holds the parameter beans and strings shared across components, plus
 * a GameCaller to which the call methods forward. Fields are public and set directly, with no
 * locking. Until setGameCaller receives a non-null caller, callGameEngine and callGameProcess do
 * nothing and their callback is never invoked.
 */
package com.tencent.estv.shadow.common.whitelist;

/**
 * @brief: 存放内部参数
 */
public class PluginDataHolder {
    public InitParamBean initParam;
    public LocalSwitchBean localSwitch;
    public AuthBean authBean;
    public TabConfigBean tabConfigBean;
    public CommonInfo commonInfo;
    public String productId; //游戏业务id，后台分配
    public String appConfig; //游戏业务配置，即客户端游戏配置
    public String popupWinCfg; //弹窗信息

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialization makes that happen once.
     */
    private static final class Holder {
        private static final PluginDataHolder INSTANCE = new PluginDataHolder();
    }

    private PluginDataHolder() {
    }

    public static PluginDataHolder getInstance() {
        return Holder.INSTANCE;
    }

    private GameCaller mGameCaller;

    /**
     * 调用外部引擎
     */
    public void callGameEngine(String method, PluginCallback callback) {
        // Reads the field once so the null check and the call use the same caller even if
        // setGameCaller runs meanwhile.
        GameCaller gameCaller = mGameCaller;
        if (gameCaller != null) {
            gameCaller.callGameEngine(method, callback);
        }
    }

    /**
     * 调用外部进程
     */
    public void callGameProcess(String processName, String method, byte[] bytes, PluginCallback callback) {
        GameCaller gameCaller = mGameCaller;
        if (gameCaller != null) {
            gameCaller.callGameProcess(processName, method, bytes, callback);
        }
    }

    /**
     * Forwards with an empty method and null bytes.
     */
    public void callGameProcess(String processName, PluginCallback callback) {
        callGameProcess(processName, "", null, callback);
    }

    public void callGameProcess(String processName, String method, PluginCallback callback) {
        callGameProcess(processName, method, null, callback);
    }

    /***
     * 游戏类型
     */
    public interface GameType {
        /**
         * Codes are strings, so compare them with equals, not as numbers.
         */
        String EXIT_BOX = "1";//退出盒子
        String BOX_INIT_RESULT = "3";//盒子初始化结果
        String JUMP_GAME = "10";
    }


    public void setGameCaller(GameCaller gameCaller) {
        mGameCaller = gameCaller;
    }

    @Override
    public String toString() {
        return "PluginDataHolder{" +
                "initParam=" + initParam +
                ", localSwitch=" + localSwitch +
                ", authBean=" + authBean +
                ", tabConfigBean=" + tabConfigBean +
                ", productId=" + productId +
                ", appConfig='" + appConfig + '\'' +
                ", popupWinCfg='" + popupWinCfg + '\'' +
                '}';
    }
}
