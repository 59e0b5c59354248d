/*
 * Supplies host-app details to the ByteDance open SDK through its OpenHostInfoService interface,
 * answering every string query with an empty string.
 */
package com.tencent.quantum;

import android.util.SparseArray;

import com.bytedance.sdk.open.aweme.core.OpenHostInfoService;

public class OpenHostInfoServiceImpl implements OpenHostInfoService {
    @Override
    public String getInstallId() {
        return "";
    }

    @Override
    public String getDeviceId() {
        return "";
    }

    @Override
    public String getAppId() {
        return "";
    }

    @Override
    public String getAppName() {
        return "";
    }

    @Override
    public String getChannel() {
        return "";
    }

    /**
     * Returns null rather than an empty SparseArray, so callers receive no extra-info map at all.
     */
    @Override
    public SparseArray<String> extraInfo() {
        return null;
    }

    @Override
    public String getVersionCode() {
        return "";
    }

    @Override
    public String getVersionName() {
        return "";
    }

    @Override
    public String getUpdateVersionCode() {
        return "";
    }
}
