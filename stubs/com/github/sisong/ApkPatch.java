// Stand-in for ApkDiffPatch's Java entry point (its patching runs in a native library that is not
// to be had here): it applies no patch and answers that it could not, as the library does on
// failure, with a non-zero result.
package com.github.sisong;

public class ApkPatch {
    public static int patch(String oldApkPath, String diffPath, String outNewApkPath) {
        return -1;
    }
}
