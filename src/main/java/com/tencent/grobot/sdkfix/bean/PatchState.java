/*
 * Mutable record tying an SdkInfo to applied patch details, starting with no fetch time and no
 * pending patch.
 */
package com.tencent.grobot.sdkfix.bean;

public class PatchState {
    public SdkInfo sdkInfo;
    public String appliedVersion;
    public String appliedGitHash;
    public long lastFetchTime;
    public boolean hasNewPatch;


    public PatchState(SdkInfo sdkInfo) {
        this.sdkInfo = sdkInfo;
        lastFetchTime = 0;
        hasNewPatch = false;
    }
}
