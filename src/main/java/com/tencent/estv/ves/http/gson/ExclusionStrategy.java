/*
 * Decides which fields and classes are left out; each check returns true to skip.
 */
package com.tencent.estv.ves.http.gson;

public interface ExclusionStrategy {
    boolean shouldSkipField(FieldAttributes f);
    boolean shouldSkipClass(Class<?> clazz);
}
