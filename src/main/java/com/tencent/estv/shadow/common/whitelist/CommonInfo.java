package com.tencent.estv.shadow.common.whitelist;

/**
 * @brief: 通用信息
 */
public class CommonInfo {
    /**
     * Plain holder; unset strings stay null and envId stays 0.
     */
    public String httpHost;//http的host
    public int envId;//环境值
    public String skinPath;//皮肤路径
    public String skinVersion;//皮肤版本号
    public String pluginVersion;//插件版本号
    public String devEnvId;//测试环境值
}
