/*
 * Data holder for shared environment settings: env id, HTTP host, plugin and skin versions, skin
 * path, and msdk pass-through values.
 */
package com.tencent.estv.ves.shadow.common;

public class CommonInfo {
    public int envId;
    public String httpHost;
    public String pluginVersion;
    public String skinVersion;
    public String skinPath;
    /**
     * msdk 一定要用的参数
     */
    public String msdk_params;
    /**
     * msdk 一定要用的透传参数
     */
    public String devEnvId;
}
