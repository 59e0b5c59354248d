package com.tencent.up.nb.core.manager;

/**
 * A bundle's module_config.json (ResFileManager.getConfig) and where it lies: errorCode 1003 when
 * the file is missing, 1002 when it cannot be read.
 */
public class ConfigBean {
    public String moduleId;
    public int version;
    public String title;
    public String webUrl;
    public int expiredTime;
    public int miniSdkVersion;
    public String secret;
    public String baseEntry;
    public String businessEntry;
    public int errorCode;
    public String path;
    public boolean requireDownload;
}
