/*
 * Local switches and overrides; every boolean starts false, so each switch is off unless the
 * configuration sets it, and environment starts at 0.
 */
package com.tencent.estv.shadow.common.whitelist;

/**
 * @brief: 内部开关，数据来源于本地配置
 */
public class LocalSwitchBean {
    public boolean Debug = false;//测试环境
    public boolean isUseTestIP = false;      //是否使用测试IP
    public boolean isPluginLocalUpdate = false;  //插件本地更新开关，用作临时调试
    public boolean isVesPluginLocalUpdate = false;  //ves_platform热更开关，用作临时调试
    public boolean isSkinLocalUpdate = false;  //拉皮肤开关，用作临时调试
    public boolean isSameProcess = false;  //同进程
    public int environment;//json获取到的环境值，用于国内和国外环境切换，不包括测试环境
    /**
     * These names match some InitParamBean fields, but nothing in this class links the two.
     */
    public String openId;//openId
    public String secretKey;//key
    public String sdkAppId;//appId
    public String msdkParam; //msdk参数
    public String devEnvId; //开发环境id，测试环境使用

    @Override
    public String toString() {
        // Builds a one-line dump of the switches and settings, quoting string values so nulls
        // appear as 'null'.
        return "LocalSwitchBean{" +
                "Debug=" + Debug +
                ", isUseTestIP=" + isUseTestIP +
                ", isPluginLocalUpdate=" + isPluginLocalUpdate +
                ", isVesPluginLocalUpdate=" + isVesPluginLocalUpdate +
                ", isSkinLocalUpdate=" + isSkinLocalUpdate +
                ", isSameProcess=" + isSameProcess +
                ", environment=" + environment +
                ", secretKey='" + secretKey + '\'' +
                ", sdkAppId='" + sdkAppId + '\'' +
                ", msdkParam='" + msdkParam + '\'' +
                ", devEnvId='" + devEnvId + '\'' +
                '}';
    }
}
