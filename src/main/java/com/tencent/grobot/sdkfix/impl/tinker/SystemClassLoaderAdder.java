package com.tencent.grobot.sdkfix.impl.tinker;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import dalvik.system.DelegateLastClassLoader;
import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs a patch's dex files.
 */
public class SystemClassLoaderAdder {
    /**
     * The class loader of the patched classes: [loader] itself when there is no dex file, else a
     * loader over [files] with [loader] as parent, which looks in the patch first when [useDLC]
     * (delegate last), so that a patched class replaces the app's.
     */
    public static ClassLoader installDexes(Application application, ClassLoader loader, File dexOptDir, List<File> files,
                                           boolean isProtectedApp, boolean useDLC) {
        if (files.isEmpty()) {
            return loader;
        }
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        String dexPath = TextUtils.join(File.pathSeparator, paths);
        if (useDLC && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return new DelegateLastClassLoader(dexPath, loader);
        }
        return new DexClassLoader(dexPath, dexOptDir.getAbsolutePath(), null, loader);
    }
}
