/*
 * Plain holder for the parameters registered to initialize the SDK, kept in
 * PluginDataHolder.initParam. Every field is a String except resourceMode, so flags such as
 * isDebug and accountType must be parsed by readers. No field has an initializer, so unset strings
 * are null and resourceMode is 0.
 */
package com.tencent.estv.ves.shadow.common;

public class InitParamBean {

    public String appId;
    public String wxAppId;
    public String gameVersion;
    public String partition;
    public String areaId;
    /**
     * Held as text, not a boolean, so readers compare strings.
     */
    public String isDebug;
    public String accountType;
    public String openId;
    public String token;
    public String nickName;
    public String avatarUrl;
    public String userLevel;
    public String gameUid;
    public String model;
    public String sdkAppId;
    public String secretKey;
    public String gameid_v5;
    public String pluginPath;
    public String adultType;
    public String gameSdk;
    public String skinPath;
    public int resourceMode; //开游戏资源加载模式： 0-不预加载，也不加载其他资源，边缓冲边游戏 1-本地没有任何 一个 TAB 的资源，需要等所有配置拉取完成，才能收到 onReady 回调，之后调用 start 即可显示游戏。2-TAB 列表数据和第一个（默认）启动的 TAB 资源已加载。3-停用该功能。
    /**
     * msdk 一定要用的参数
     */
    public String msdkParams;

    @Override
    public String toString() {
        // Prints the fields in a slightly different order from their declaration, with
        // resourceMode before pluginPath, and leaves out msdkParams. Null fields print as the text
        // null.
        return "InitParamBean{" +
                "appId='" + appId +
                "'wxAppId='" + wxAppId +
                "', gameVersion='" + gameVersion + '\'' +
                ", partition='" + partition + '\'' +
                ", areaId='" + areaId + '\'' +
                ", isDebug='" + isDebug + '\'' +
                ", accountType='" + accountType + '\'' +
                ", openId='" + openId + '\'' +
                ", token='" + token + '\'' +
                ", nickName='" + nickName + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", userLevel='" + userLevel + '\'' +
                ", gameUid='" + gameUid + '\'' +
                ", model='" + model + '\'' +
                ", sdkAppId='" + sdkAppId + '\'' +
                ", secretKey='" + secretKey + '\'' +
                ", gameid_v5='" + gameid_v5 + '\'' +
                ", resourceMode='" + resourceMode + '\'' +
                ", pluginPath='" + pluginPath + '\'' +
                ", skinPath='" + skinPath + '\'' +
                ", adultType='" + adultType + '\'' +
                ", gameSdk='" + gameSdk + '\'' +
                '}';
    }
}
