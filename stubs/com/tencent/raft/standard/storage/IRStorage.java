// Stand-in for the RAFT standard storage interface that a host hands to ResHub: string values by key.
package com.tencent.raft.standard.storage;

public interface IRStorage {
    String getString(String key, String defaultValue);

    void putString(String key, String value);
}
