package com.tencent.grobot.pack;

/**
 * Receives a loader's package info: code 0 with the info, or an error code with null.
 */
public interface PackListener {
    void onReceivePackInfo(IPackLoader loader, int code, PackageInfo info, boolean isForced);
}
