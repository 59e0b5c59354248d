/*
 * Callback contract for download-task results and progress, keyed by download URL.
 */
package com.tencent.up.nb.core.resdownload;

/**
 * 下载解压进度监听
 */
public interface IResDealResultListener {
    public void onResDownloadFinish(String downloadUrl, int status, String path);

    public void onResDownloadProgress(String downloadUrl, long now, long max);
}
