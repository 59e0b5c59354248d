/*
 * Redirects native library loading to the .so files shipped in a patch. install works out the
 * app's ABI from its nativeLibraryDir and indexes the patch's jni entries, which look like
 * "abi/name", by file name and then ABI. It then passes <patch>/jni and the ABI to
 * TinkerLoadLibrary.installNavitveLibraryABI for the chosen class loader. replaceSo and loadSo use
 * the same static map to turn a library name into an absolute patched path, and fall back to the
 * plain name when nothing matches. Until install runs, or after clearSoMap, soPathRoot is empty
 * and every name passes through unchanged.
 */
package com.tencent.grobot.sdkfix.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.tencent.grobot.sdkfix.impl.tinker.TinkerLoadLibrary;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PatchNative {
    private static final String TAG = "PatchNative";
    private static final String ARM64_ABI = "arm64-v8a";
    private static final String ARM32_ABI = "armeabi-v7a";
    private static String soPathRoot = "";

    /**
     * Outer key is the file name as written in the jni entry, such as libfoo.so; the inner map
     * goes from ABI to the full relative entry.
     */
    private static final Map<String, Map<String, String>> soMap = new HashMap<>();
    /**
     * Kept when detection throws; otherwise replaced on every install.
     */
    private static String curAppUsingAbi = ARM64_ABI; // 默认使用 arm64-v8a

    static void clearSoMap() {
        soMap.clear();
        soPathRoot = "";
    }

    /**
     * Reads the last segment of nativeLibraryDir. For example, a path ending in lib/arm64 gives
     * arm64-v8a, lib/arm gives armeabi-v7a, and any other name such as x86_64 is used as it is.
     */
    private static void detectCurAppUsingAbi(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            String nativeLibDir = appInfo.nativeLibraryDir;
            File libDir = new File(nativeLibDir);
            String abiDirName = libDir.getName();
            switch (abiDirName) {
                case "arm64":
                case ARM64_ABI:
                    curAppUsingAbi = ARM64_ABI;
                    break;
                case "arm":
                case ARM32_ABI:
                    curAppUsingAbi = ARM32_ABI;
                    break;
                default:
                    curAppUsingAbi = abiDirName; // 可根据需求扩展
                    break;
            }
        } catch (Exception e) {
            PatchLog.e(TAG, "get cur abi fail, using default", e);
        }
    }

    /**
     * Tries four spellings so that a name passed as foo, libfoo, foo.so or libfoo.so all find an
     * entry stored as libfoo.so. The first non-empty match wins, and null means no entry.
     */
    private static Map<String, String> findSoAbiList(String soName) {
        soName = soName.trim();
        String[] keys = {
                "lib" + soName + ".so",
                "lib" + soName,
                soName + ".so",
                soName
        };
        for (String key : keys) {
            Map<String, String> abiMap = soMap.get(key);
            if (abiMap != null && !abiMap.isEmpty()) {
                return abiMap;
            }
        }
        return null;
    }

    /**
     * Clears the previous map first. Each entry is split on the path separator, so
     * "arm64-v8a/libfoo.so" goes under libfoo.so with ABI arm64-v8a, and the whole entry is stored
     * as the value. Entries with fewer than two parts are skipped, parts after the second are
     * ignored in the keys, and a later entry with the same name and ABI replaces an earlier one.
     */
    static void initSoMap(File patchFile, List<String> jniLibs) {
        soMap.clear();
        // 保存根路径
        soPathRoot = new File(patchFile.getAbsolutePath(), "jni").getAbsolutePath();

        for (String jniLib : jniLibs) {
            String[] parts = jniLib.trim().split(File.separator);
            if (parts.length < 2) {
                PatchLog.w(TAG, "Invalid so path: " + jniLib);
                continue; // 跳过无效的 .so 文件路径
            }
            String abi = parts[0];
            String soName = parts[1];

            Map<String, String> abiMap = soMap.get(soName);
            if (abiMap == null) {
                abiMap = new HashMap<>();
                soMap.put(soName, abiMap);
            }
            abiMap.put(abi, jniLib);
        }
    }

    /**
     * A null loader means the context's own class loader. The ABI and the map are recomputed on
     * every call, so the latest call's patch directory and library list win.
     */
    public static void install(Context context, ClassLoader patchClassLoader, File patchFile, List<String> jniLibs) {
        final ClassLoader aPatchClassLoader = (patchClassLoader != null) ? patchClassLoader : context.getClassLoader();
        detectCurAppUsingAbi(context); // 初始化 curAppUsingAbi
        initSoMap(patchFile, jniLibs); // 初始化 soMap

        TinkerLoadLibrary.installNavitveLibraryABI(aPatchClassLoader, soPathRoot, curAppUsingAbi);
    }

    /**
     * Uses System.loadLibrary when replaceSo leaves the name unchanged. Otherwise it loads the
     * absolute patched path and falls back to loadLibrary if that throws; an error from the
     * fallback reaches the caller.
     */
    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public static void loadSo(String soName) {
        String tmp = replaceSo(soName);
        if (tmp.equals(soName)) {
            System.loadLibrary(soName);
            return;
        }
        try {
            System.load(tmp);
        } catch (Throwable th) {
            PatchLog.e(TAG, "Failed to load so: " + tmp, th);
            System.loadLibrary(soName);
        }
    }

    /**
     * Returns soPathRoot, a separator and the entry for the current ABI. For example, a root
     * ending in /jni with the entry arm64-v8a/libfoo.so gives .../jni/arm64-v8a/libfoo.so. Every
     * case without a match returns soName itself, which loadSo checks with equals.
     */
    public static String replaceSo(String soName) {
        if (soPathRoot == null || soPathRoot.trim().isEmpty()) {
            PatchLog.i(TAG, "Not initialized");
            return soName;
        }
        // A name that already contains a separator is left alone and is never looked up.
        if (soName.contains(File.separator)) {
            PatchLog.i(TAG, "Not support so with path: " + soName);
            return soName; // 不支持包含路径的 .so 文件
        }
        Map<String, String> abiList = findSoAbiList(soName);
        if (abiList != null && !abiList.isEmpty()) {
            String result = abiList.get(curAppUsingAbi);
            if (result != null && !result.trim().isEmpty()) {
                String tmp = soPathRoot + File.separator + result;
                PatchLog.i(TAG, "Replacing so: " + soName + " with path: " + tmp);
                return tmp;
            } else {
                PatchLog.i(TAG, "No supported ABI found for so: " + soName);
                return soName; // 如果没有找到当前架构的 .so 文件，则返回原始名称
            }
        } else {
            PatchLog.i(TAG, "No ABI found for so: " + soName);
            return soName; // 如果列表为空，则返回原始名称
        }
    }
}
