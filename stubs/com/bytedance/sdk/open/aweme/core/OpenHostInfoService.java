// Stand-in for the Douyin open SDK: what the host app tells the SDK about itself.
package com.bytedance.sdk.open.aweme.core;

import android.util.SparseArray;

public interface OpenHostInfoService {
    String getInstallId();

    String getDeviceId();

    String getAppId();

    String getAppName();

    String getChannel();

    SparseArray<String> extraInfo();

    String getVersionCode();

    String getVersionName();

    String getUpdateVersionCode();
}
