/*
 * Holds local test switches: five boolean flags that start false, an int environment that defaults
 * to 0, and string overrides for identity and environment. toString prints all thirteen fields,
 * with the strings quoted.
 */
package com.tencent.estv.ves.shadow.common;

public class LocalSwitchBean {

    public boolean Debug = false;
    public boolean isUseTestIP = false;
    public boolean isPluginLocalUpdate = false;
    public boolean isVesPluginLocalUpdate = false;
    public boolean isSkinLocalUpdate = false;
    /**
     * Has no initializer, so it reads 0 until assigned.
     */
    public int environment;
    public String openId;
    public String customUid;
    public String secretKey;
    public String sdkAppId;
    public String nickname;
    /**
     * Unlike the flags above, the string fields start as null.
     */
    public String devEnvId;
    /**
     * msdk 一定要用的参数
     */
    public String msdkParam;


    @Override
    public String toString() {
        return "LocalSwitchBean{" +
                "Debug=" + Debug +
                ", isUseTestIP=" + isUseTestIP +
                ", isPluginLocalUpdate=" + isPluginLocalUpdate +
                ", isVesPluginLocalUpdate=" + isVesPluginLocalUpdate +
                ", isSkinLocalUpdate=" + isSkinLocalUpdate +
                ", environment=" + environment +
                ", openId='" + openId + '\'' +
                ", customUid='" + customUid + '\'' +
                ", secretKey='" + secretKey + '\'' +
                ", sdkAppId='" + sdkAppId + '\'' +
                ", nickname='" + nickname + '\'' +
                ", devEnvId='" + devEnvId + '\'' +
                ", msdkParam='" + msdkParam + '\'' +
                '}';
    }
}
