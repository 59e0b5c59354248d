/*
 * Public-field holder for the parameters passed in from outside, such as ids, account and user
 * details, device model, SDK credentials and local paths. Fields are assigned directly with no
 * checks, so unset strings stay null and resourceMode stays 0.
 */
package com.tencent.estv.shadow.common.whitelist;

/**
 * @brief: 外部传进的参数
 */
public class InitParamBean {
    public String appId;//appId
    public String wxAppId;//微信授权id
    public String gameVersion;//游戏版本号
    public String partition;//大区,iOS为booth-id,android为channelid
    public String areaId;//端信息，ios为os-num,android为plat-id
    /**
     * Held as a String, so callers compare its text rather than test a boolean.
     */
    public String isDebug;//测试环境标记
    public String accountType;//授权方式 如微信/登陆阶段需要游戏告诉当前的登录方式
    public String openId;//开放id wx_open_id
    public String nickName;// 昵称
    public String avatarUrl;//头像链接
    public String userLevel;//用户等级
    public String gameUid;//游戏角色id
    public String model;//机型
    public String sdkAppId;//游戏后端sdkAppId注册获得的开发者id
    public String secretKey;//游戏后端sdkAppId注册获得的密钥
    public String adultType;//成年人防沉迷标志
    public String gameSdk;//获取平台
    /**
     * The only primitive field; it reads 0 when never assigned.
     */
    public int resourceMode;//资源开发包渠道号
    public String pluginPath;//插件所在目录，配置本地模式生效，不填使用assets中的插件
    public String skinPath;//皮肤目录
    /**
     * One string carrying several values; this class does not split it.
     */
    public String msdkParams;//包含url_params，play_chanel，qq_key，wc_key

    @Override
    public String toString() {
        // Quotes every string field, so a null appId prints as appId='null', and the concatenation
        // never throws on null fields.
        return "InitParamBean{" +
                "appId='" + appId + '\'' +
                ", wxAppId='" + wxAppId + '\'' +
                ", gameVersion='" + gameVersion + '\'' +
                ", partition='" + partition + '\'' +
                ", areaId='" + areaId + '\'' +
                ", isDebug='" + isDebug + '\'' +
                ", accountType='" + accountType + '\'' +
                ", openId='" + openId + '\'' +
                ", nickName='" + nickName + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", userLevel='" + userLevel + '\'' +
                ", gameUid='" + gameUid + '\'' +
                ", model='" + model + '\'' +
                ", sdkAppId='" + sdkAppId + '\'' +
                ", secretKey='" + secretKey + '\'' +
                ", adultType='" + adultType + '\'' +
                ", gameSdk='" + gameSdk + '\'' +
                ", resourceMode=" + resourceMode +
                ", pluginPath='" + pluginPath + '\'' +
                ", skinPath='" + skinPath + '\'' +
                ", msdkParams='" + msdkParams + '\'' +
                '}';
    }
}
