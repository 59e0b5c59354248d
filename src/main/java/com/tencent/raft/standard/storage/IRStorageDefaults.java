/*
 * Gives IRStorage a clear fallback that does nothing with the instance.
 */
package com.tencent.raft.standard.storage;

public final class IRStorageDefaults {
    public static void clear(IRStorage irStorage) { }
}
