/*
 * Builds a LayoutInflater whose context reports PatchManager's patched class loader when one
 * exists, falling back to the given context's own loader.
 */
package com.tencent.grobot.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;

import com.tencent.grobot.sdkfix.PatchManager;

/**
 * 补丁相关工具类
 */
public class PatchUtils
{

    /**
     * 获取被Patch的LayoutInflater
     */
    public static LayoutInflater getPatchClassLayoutInflater(Context context) {
        ContextWrapper patchContext = new ContextWrapper(context) {
            @Override
            public ClassLoader getClassLoader() {
                // The lookup runs on every getClassLoader call, not once when the wrapper is
                // created.
                return getSafePatchedClassLoader(context);
            }
        };

        LayoutInflater inflater = LayoutInflater.from(context);
        // The clone is a copy of the context's inflater, bound to the wrapper instead of the
        // original context.
        return inflater.cloneInContext(patchContext);
    }

    /**
     * 获取被Patch的classloader
     */
    public static ClassLoader getSafePatchedClassLoader(Context defaultContext) {
        ClassLoader customLoader = PatchManager.getPatchedClassLoader();
        if (customLoader != null) return customLoader;
        return defaultContext.getClassLoader();
    }

}
