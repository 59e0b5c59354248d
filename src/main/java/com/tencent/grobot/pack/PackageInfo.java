/*
 * Holds one package's metadata as filled in by the pack loaders. Two instances count as equal only
 * by urlMD5.
 */
package com.tencent.grobot.pack;

import android.text.TextUtils;

public class PackageInfo {
    public String versionNo;
    public String fileMD5;
    public String fileName;
    public String unzipMD5;
    public String downloadUrl;
    public String urlMD5;

    @Override
    public boolean equals(Object obj) {
        // An empty or null urlMD5 makes the object unequal to everything, itself included.
        if (obj != null
                && obj instanceof PackageInfo
                && !TextUtils.isEmpty(urlMD5)) {
            return urlMD5.equals(((PackageInfo) obj).urlMD5);
        }
        return false;
    }

    @Override
    public String toString() {
        return "PackageInfo{" +
                "versionNo='" + versionNo + '\'' +
                ", fileMD5='" + fileMD5 + '\'' +
                ", fileName='" + fileName + '\'' +
                ", unzipMD5='" + unzipMD5 + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", urlMD5='" + urlMD5 + '\'' +
                '}';
    }
}
