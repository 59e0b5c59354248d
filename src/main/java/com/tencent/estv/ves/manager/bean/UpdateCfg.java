/*
 * Holds one update entry parsed by Gson from config JSON: the expected hash of the download, its
 * URL, and the version compared with the local file.
 */
package com.tencent.estv.ves.manager.bean;

public class UpdateCfg {
    public String hash;
    public String url;
    public long ver;

    @Override
    public String toString() {
        return "UpdateCfg{" +
                "hash='" + hash + '\'' +
                ", url='" + url + '\'' +
                ", ver=" + ver +
                '}';
    }
}
