// Stand-in for the XHS share SDK: the settings given at registration.
package com.xingin.xhssharesdk.model.config;

public class XhsShareGlobalConfig {
    public boolean enableLog;
    public boolean clearCacheWhenShareComplete;
    public String fileProviderAuthority;
    public String cacheDirPath;

    public XhsShareGlobalConfig setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
        return this;
    }

    public XhsShareGlobalConfig setClearCacheWhenShareComplete(boolean clear) {
        this.clearCacheWhenShareComplete = clear;
        return this;
    }

    public XhsShareGlobalConfig setFileProviderAuthority(String authority) {
        this.fileProviderAuthority = authority;
        return this;
    }

    public XhsShareGlobalConfig setCacheDirPath(String path) {
        this.cacheDirPath = path;
        return this;
    }
}
