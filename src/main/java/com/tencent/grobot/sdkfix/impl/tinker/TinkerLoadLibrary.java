package com.tencent.grobot.sdkfix.impl.tinker;

import com.tencent.grobot.sdkfix.impl.PatchLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs a patch's native libraries.
 */
public class TinkerLoadLibrary {
    private static final String TAG = "TinkerLoadLibrary";

    /**
     * Puts the patch's library folder for [abi] (under [soPathRoot]) first among [classLoader]'s
     * library folders, so that System.loadLibrary finds a patched library before the app's. A
     * class loader that is not a dex class loader has no such folders: it is left as it is.
     */
    @SuppressWarnings("unchecked")
    public static void installNavitveLibraryABI(ClassLoader classLoader, String soPathRoot, String abi) {
        File folder = new File(soPathRoot, abi);
        try {
            Object pathList = field(classLoader, "pathList").get(classLoader);
            Field dirsField = field(pathList, "nativeLibraryDirectories");
            List<File> dirs = new ArrayList<>((List<File>) dirsField.get(pathList));
            dirs.remove(folder);
            dirs.add(0, folder);
            dirsField.set(pathList, dirs);
            List<File> all = new ArrayList<>(dirs);
            all.addAll((List<File>) field(pathList, "systemNativeLibraryDirectories").get(pathList));
            Method makePathElements = pathList.getClass().getDeclaredMethod("makePathElements", List.class);
            makePathElements.setAccessible(true);
            field(pathList, "nativeLibraryPathElements").set(pathList, makePathElements.invoke(null, all));
            PatchLog.i(TAG, "library folder %s installed in %s", folder, classLoader);
        } catch (ReflectiveOperationException | RuntimeException e) {
            PatchLog.w(TAG, "cannot install library folder " + folder + " in " + classLoader, e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        for (Class<?> cls = owner.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
