// Stand-in for the RAFT standard download interface that a host hands to ResHub: a download by URL
// with a priority and a callback, giving a task.
package com.tencent.raft.standard.net;

public interface IRDownload {
    IRDownloadTask downloadWithUrl(String url, String customName, DownloadPriority priority, IDownloadCallback callback);

    interface IRDownloadTask {
    }

    interface IDownloadCallback {
    }

    enum DownloadPriority {
    }
}
