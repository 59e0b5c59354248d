/*
 * Gives the extended downloadWithUrl a fallback that ignores extraInfo and forwards the other four
 * arguments to the instance's shorter overload.
 */
package com.tencent.raft.standard.net;

import java.util.Map;

public final class IRDownloadDefaults {
    public static IRDownload.IRDownloadTask downloadWithUrl(IRDownload instance, String url, String customName, IRDownload.DownloadPriority priority, IRDownload.IDownloadCallback callback, Map extraInfo) {
        return instance.downloadWithUrl(url, customName, priority, callback);
    }
}
