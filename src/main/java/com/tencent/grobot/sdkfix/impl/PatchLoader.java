/*
 * Applies a hot patch from a directory to the running app and can undo it later. applyPatch checks
 * PatchErrorGuard and then loads metadata.json through PatchUtil. It compares the patch's base
 * version with the caller's, installs the patch dex files through SystemClassLoaderAdder to get a
 * class loader, and passes the patch's native libraries to PatchNative. The static fields
 * patchMeta, appliedVersion, patchedClassLoader and cache hold this state; fillState,
 * getPatchedClassLoader and unApplyPatch read it. unApplyPatch puts back a saved dexElements array
 * when one is cached, clears PatchNative's library map and resets every static field.
 */
package com.tencent.grobot.sdkfix.impl;

import android.app.Application;
import android.content.Context;

import com.tencent.grobot.sdkfix.PatchErrorGuard;
import com.tencent.grobot.sdkfix.PatchListener;
import com.tencent.grobot.sdkfix.PatchManager;
import com.tencent.grobot.sdkfix.bean.PatchMeta;
import com.tencent.grobot.sdkfix.bean.PatchState;
import com.tencent.grobot.sdkfix.impl.tinker.SystemClassLoaderAdder;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PatchLoader {
    private static final String TAG = "PatchLoader";

    /**
     * Metadata of the most recently loaded patch. loadMetaData overwrites it before the patch is
     * validated, so applyPatch restores the earlier value when loading or the version check fails.
     */
    private static PatchMeta patchMeta = null;
    private static String appliedVersion = null; // Version of applied patch

    /**
     * Result codes of applyPatch. MISSING_METADATA means metadata.json was absent or unreadable.
     * VERSION_MISMATCH means the base versions differ. GENERIC_FAIL covers a null path, a guard
     * refusal, a failed class install and any exception.
     */
    public enum ApplyPatchCode {
        OK,
        GENERIC_FAIL,
        MISSING_METADATA,
        VERSION_MISMATCH,
    }

    /**
     * Reflection-based injection: each dex file gets its own DexClassLoader, their dexElements
     * arrays are collected, and those arrays are put in front of the context class loader's own
     * elements.
     */
    private static void applyClassesPatch(Context context, File patchDir) {
        List<File> jarFiles = findDexFiles(patchDir);
        List<Object[]> patchedDexElements = loadPatchDexs(context, jarFiles);
        injectDexElements(context.getClassLoader(), patchedDexElements);
    }

    /**
     * Returns the loader built by SystemClassLoaderAdder.installDexes, or null when installation
     * throws; applyPatch treats null as failure. The dex files are made read-only first because
     * recent Android releases refuse to load writable dex files.
     */
    private static ClassLoader applyClassesPatchByTinker(Context context, File patchDir) {
        List<File> jarFiles = findDexFiles(patchDir);
        for (File file : jarFiles) {
            file.setReadOnly();
        }
        // getDir creates the private directory if needed (on disk it is named with an "app_"
        // prefix) to hold optimized dex output.
        final File dexOptDir = context.getDir("sdkfix_dex_opt", Context.MODE_PRIVATE);
        ClassLoader dedicatedLoader = null;
        try {
            // The application context is cast to Application. A ClassCastException is caught by
            // the Throwable handler below and ends in a null return.
            dedicatedLoader = SystemClassLoaderAdder.installDexes((Application) context.getApplicationContext(), context.getClassLoader(), dexOptDir, jarFiles, false, true);
        } catch (Throwable e) {
            PatchLog.e(TAG, "install dexes failed", e);
        }
        return dedicatedLoader;
    }

    /**
     * Needs patchMeta from a successful loadMetaData. It installs the same library list twice:
     * first against the context class loader (PatchNative substitutes it for null), then against
     * patchedClassLoader, so lookups through either loader see the patched paths. applyPatch
     * assigns patchedClassLoader before calling this, and each install rebuilds PatchNative's
     * library map.
     */
    private static void applyNativeLibs(Context context, File patchDir) {
        if (patchMeta == null) {
            PatchLog.e(TAG, "Patch metadata is not loaded, cannot apply native libs");
            return;
        }

        if (patchMeta.jniLibs.isEmpty()) {
            PatchLog.i(TAG, "no so files to patch");
            return;
        }

        // apply to original classloader
        PatchNative.install(context, null, patchDir, patchMeta.jniLibs);
        // fix classloader
        PatchNative.install(context, patchedClassLoader, patchDir, patchMeta.jniLibs);
    }


    /**
     * @param patch patch directory path
     */
    public static ApplyPatchCode applyPatch(final String baseVersion, final String patch, PatchListener listener) {
        // A null path fails before any state is touched.
        if (patch == null) {
            PatchLog.e(TAG, "patchDir is null");
            return ApplyPatchCode.GENERIC_FAIL;
        }

        try {
            Context context = PatchManager.getAppContext();
            // check if the patch is safe to apply
            PatchErrorGuard guard = PatchErrorGuard.getInstance();
            // The guard decides per patch path whether to go on. A refusal returns GENERIC_FAIL
            // without calling the listener.
            if (!guard.isSafePatchable(patch)) {
                PatchLog.e(TAG, "Patch is not safe, skip");
                return ApplyPatchCode.GENERIC_FAIL;
            }

            File patchFile = new File(patch);
            // Saved because loadMetaData replaces the static patchMeta even when it fails.
            PatchMeta previousMeta = patchMeta;
            // load meta
            if (!loadMetaData(patchFile)) {
                PatchLog.e(TAG, "load metadata fail!");
                patchMeta = previousMeta;
                return ApplyPatchCode.MISSING_METADATA;
            }

            // A null result means the versions match. For example, with baseVersion "2" and
            // metadata baseVersion "3", a message is logged, the earlier metadata is put back and
            // VERSION_MISMATCH is returned.
            String mismatch = checkVersionMatch(baseVersion);
            if (mismatch != null) {
                PatchLog.e(TAG, mismatch);
                patchMeta = previousMeta;
                return ApplyPatchCode.VERSION_MISMATCH;
            }

            // apply classes patch
            patchedClassLoader = applyClassesPatchByTinker(context, patchFile);
            // The listener hears about a failed class install, and the call then returns
            // GENERIC_FAIL.
            if (patchedClassLoader == null) {
                if (listener != null) {
                    listener.onPatchApplyFailed("apply classes patch fail");
                }
                return ApplyPatchCode.GENERIC_FAIL;
            }
            // Marks the patch as applied so unApplyPatch goes ahead. The three reflection fields
            // stay null; only injectDexElements fills them.
            cache = new Cache(true, null, null, null);

            // apply native libraries patch
            applyNativeLibs(context, patchFile);

            // Set only after class and native installation, so fillState reports a version only
            // for a patch that got this far.
            appliedVersion = patchMeta.patchVersion;

            if (listener != null) {
                listener.onPatchApplied();
            }

            // The guard is told about success after the listener has been notified.
            PatchErrorGuard.getInstance().onPatchApplied(patch);

            PatchLog.i(TAG, "Successfully applied all patches");
            return ApplyPatchCode.OK;
        } catch (Exception e) {
            PatchLog.e(TAG, "Failed to apply patch", e);
            if (listener != null) {
                listener.onPatchApplyFailed(e.toString());
            }
            return ApplyPatchCode.GENERIC_FAIL;
        }
    }

    /**
     * Returns null when the versions match, and otherwise a message that applyPatch logs.
     */
    private static String checkVersionMatch(final String baseVersion) {
        if (patchMeta == null) {
            return "checkVersionMatch: No metadata of patch";
        }
        // A null metadata baseVersion never matches, and neither does a non-null one when the
        // caller passes null.
        if (patchMeta.baseVersion == null || !patchMeta.baseVersion.equals(baseVersion)) {
            return "SDK version mismatch with meta: expected " + baseVersion + ", got " + patchMeta.baseVersion;
        }
        return null;
    }

    /**
     * Copies the applied version and git hash into the caller's object; the hash is null when no
     * metadata is loaded.
     */
    public static void fillState(PatchState state) {
        state.appliedVersion = appliedVersion;
        state.appliedGitHash = patchMeta != null ? patchMeta.gitHash : null;
    }

    /**
     * Walks the directory tree depth-first and collects files such as classes.dex, classes2.dex or
     * classes.jar, plus any file named test.dex. A non-directory or an unreadable directory yields
     * an empty list, and the order follows listFiles.
     */
    private static List<File> findDexFiles(File dir) {
        List<File> dexFiles = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    dexFiles.addAll(findDexFiles(file));
                } else if (file.getName().startsWith("classes")
                        && (file.getName().endsWith(".jar") || file.getName().endsWith(".dex"))) {
                    dexFiles.add(file);
                } else if (file.getName().equals("test.dex")) {
                    dexFiles.add(file);
                }
            }
        }
        return dexFiles;
    }

    /**
     * Searches up the superclass chain because fields like pathList are declared on a base class
     * and not on the runtime class. The field is made accessible before it is returned.
     */
    private static Field getField(Object obj, String fieldName) throws NoSuchFieldException {
        Class<?> clazz = obj.getClass();
        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass(); // 查找父类（如 BaseDexClassLoader）
            }
        }
        throw new NoSuchFieldException("Field " + fieldName + " not found in " + obj.getClass().getName());
    }

    /**
     * Null until applyPatch installs classes, and null again after unApplyPatch.
     */
    public static ClassLoader getPatchedClassLoader() {
        return patchedClassLoader;
    }

    /**
     * Builds a new array with the patch elements first and the original elements after them, then
     * installs it. Class lookup scans elements in order, so patched classes shadow the originals.
     * Example: two patch arrays of one element each plus three originals give five slots, with the
     * patches at 0 and 1 and the originals at 2 to 4.
     */
    private static void injectDexElements(ClassLoader classLoader, List<Object[]> dexElements) {
        if (dexElements.isEmpty()) {
            PatchLog.w(TAG, "No dex elements to inject");
            return;
        }
        try {
            Field pathListField = getField(classLoader, "pathList");
            Object pathList = pathListField.get(classLoader);
            if (pathList == null) {
                PatchLog.e(TAG, "PathList is null");
                return;
            }

            Field dexElementsField = getField(pathList, "dexElements");
            Object[] originalDexElements = (Object[]) dexElementsField.get(pathList);

            int patchElementCount = 0;
            for (Object[] patchedElements : dexElements) {
                patchElementCount += patchedElements.length;
            }

            int originElementCount = originalDexElements.length;
            int totalDexElementCount = patchElementCount + originElementCount;

            // The merged array uses the original's component type so its runtime type matches what
            // the dexElements field declares; a plain Object[] would be rejected by Field.set.
            Class<?> elementType = originalDexElements.getClass().getComponentType(); // Get Element class
            if (elementType == null) {
                PatchLog.e(TAG, "Failed to get element type");
                return;
            }

            Object[] mergedDexElements = newJavaTypedArray(totalDexElementCount, elementType);
            int destPos = 0;
            for (Object[] patchedElements : dexElements) {
                System.arraycopy(patchedElements, 0, mergedDexElements, destPos, patchedElements.length);
                destPos += patchedElements.length;
            }
            System.arraycopy(originalDexElements, 0, mergedDexElements, destPos, originalDexElements.length);

            // store them for unpatch later
            cache.pathList = pathList;
            // The original array is cached before it is replaced, so unInjectDexElements can write
            // it back.
            cache.dexElementsField = dexElementsField;
            cache.originDexElements = originalDexElements;
            // This may fail and throw IllegalAccessException
            try {
                // A failed set is only logged. The cache still holds the original array.
                dexElementsField.set(pathList, mergedDexElements);
            } catch (IllegalAccessException e) {
                PatchLog.e(TAG, "Failed to set dex elements", e);
            }
        } catch (NoSuchFieldException e) {
            PatchLog.e(TAG, "NoSuchFieldException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            PatchLog.e(TAG, "IllegalAccessException: " + e.getMessage());
        }
    }

    /**
     * Stores the result in the static patchMeta, which becomes null when metadata.json is missing
     * or unreadable.
     */
    private static boolean loadMetaData(File patchDir) {
        patchMeta = PatchUtil.loadMetaData(patchDir);
        if (patchMeta != null) {
            PatchLog.i(TAG, "Patch metadata loaded: " + patchMeta.patchVersion);
            return true;
        } else {
            PatchLog.w(TAG, "Patch metadata load from dir fail: " + patchDir.getAbsolutePath());
            return false;
        }
    }

    /**
     * Builds one DexClassLoader per file, with the app loader as parent, and returns each loader's
     * dexElements array. A file that fails is logged and skipped, so the list can be shorter than
     * the input.
     */
    private static List<Object[]> loadPatchDexs(Context context, List<File> jarFiles) {
        List<Object[]> patchedDexElements = new ArrayList<>();
        if (jarFiles.isEmpty()) {
            PatchLog.w(TAG, "No jar files to load");
            return patchedDexElements;
        }

        File dexOptimizedPathDir = context.getDir("dex", Context.MODE_PRIVATE);

        for (File jarFile : jarFiles) {
            try {
                DexClassLoader dexClassLoader = new DexClassLoader(
                        jarFile.getAbsolutePath(),
                        dexOptimizedPathDir.getAbsolutePath(),
                        null, // native library path
                        context.getClassLoader() // parent classloader
                );

                Field pathListField = getField(dexClassLoader, "pathList");
                Object dexPathList = pathListField.get(dexClassLoader);
                if (dexPathList == null) {
                    PatchLog.e(TAG, "DexPathList is null for jar file: " + jarFile.getAbsolutePath());
                    continue; // Skip this jar file if DexPathList is null
                }

                Field dexElementsField = getField(dexPathList, "dexElements");
                Object dexElements = dexElementsField.get(dexPathList);

                patchedDexElements.add((Object[]) dexElements);
                PatchLog.i(TAG, "Loaded jar file: " + jarFile.getAbsolutePath());

            } catch (Exception e) {
                PatchLog.e(TAG, "Failed to load jar file: " + jarFile.getAbsolutePath(), e);
            }
        }
        return patchedDexElements;
    }

    /**
     * Array.newInstance gives an array whose runtime element type is elementType, which the cast
     * to Object[] needs.
     */
    private static Object[] newJavaTypedArray(int len, Class<?> elementType) {
        return (Object[]) Array.newInstance(elementType, len);
    }

    /**
     * Set by applyPatch from the class install result and cleared by unApplyPatch.
     */
    private static ClassLoader patchedClassLoader = null;

    /// ///////// unpatch code ////////////
    private static Cache cache = new Cache();

    /**
     * State needed to undo an injection: the DexPathList object, its dexElements field and the
     * array that was there before. The no-argument form means nothing is applied.
     */
    private static class Cache {
        boolean applied = false;
        Object pathList = null;
        Field dexElementsField = null;
        Object[] originDexElements = null;

        public Cache() {
        }

        public Cache(boolean applied, Object pathList, Field dexElementsField, Object[] originDexElements) {
            this.applied = applied;
            this.pathList = pathList;
            this.dexElementsField = dexElementsField;
            this.originDexElements = originDexElements;
        }
    }

    /**
     * unInjectDexElements returns an empty string on success and a message otherwise. The outcome
     * is only logged and is not passed on to unApplyPatch.
     */
    private static void unApplyClassesPatch() {
        String unpatchClassRet = unInjectDexElements();
        if (unpatchClassRet != null && !unpatchClassRet.isEmpty()) {
            PatchLog.e(TAG, "Failed to un-inject dex elements: " + unpatchClassRet);
        } else {
            PatchLog.i(TAG, "Successfully un-inject dex elements");
        }
    }

    private static void unApplyNativeLibs() {
        PatchNative.clearSoMap();
    }

    /**
     * Returns true when nothing was applied or the undo steps finish, and false only if one of
     * them throws. The finally block resets the cache, loader, version and metadata in both cases.
     */
    public static boolean unApplyPatch() {
        if (!cache.applied) {
            PatchLog.w(TAG, "No patch applied, nothing to un-apply");
            return true;
        }

        try {
            unApplyClassesPatch();
            unApplyNativeLibs();
            
        } catch (Exception e) {
            PatchLog.e(TAG, "Failed to un-apply patch", e);
            return false; // Failed to un-apply patch
        } finally {
            // Reset the cache to its initial state
            cache = new Cache();
            patchedClassLoader = null;
            appliedVersion = null;
            patchMeta = null;
        }
        return true; // Successfully un-applied patch
    }

    /**
     * Needs all three cached values from injectDexElements, and returns the first missing one as a
     * message. Otherwise it writes the saved array back into the DexPathList.
     */
    private static String unInjectDexElements() {
        final Cache aCache = cache;
        if (aCache.pathList == null) {
            return "PathList not found in cache";
        }
        if (aCache.dexElementsField == null) {
            return "DexElements field not found in cache";
        }
        if (aCache.originDexElements == null) {
            return "Origin dex elements not found in cache";
        }

        try {
            aCache.dexElementsField.set(aCache.pathList, aCache.originDexElements);
            return ""; // Successfully restored original dex elements
        } catch (IllegalAccessException e) {
            return "Failed to restore dex elements: " + e.getMessage();
        }
    }
}
