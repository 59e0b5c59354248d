/*
 * File helpers for patch handling: a channel-based copy that checks sizes, recursive copy and
 * delete, the per-version patch directory under the app's files directory, and reading
 * metadata.json into a PatchMeta.
 */
package com.tencent.grobot.sdkfix.impl;

import android.content.Context;

import com.tencent.grobot.sdkfix.bean.PatchMeta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class PatchUtil {
    private static final String TAG = "PatchUtil";

    /**
     * Creates missing parent directories and deletes any existing destination, then copies with
     * one transferTo call. It returns false, after deleting the partial destination, when the
     * transferred byte count or the final file length differs from the source, or when an
     * IOException occurs.
     */
    public static boolean copyFileNIO(File source, File dest) {
        try {
            File destParent = dest.getParentFile();
            if (destParent != null && !destParent.exists()) {
                destParent.mkdirs();
            }
            if (dest.exists()) {
                dest.delete();
            }

            try (FileInputStream fis = new FileInputStream(source); FileOutputStream fos = new FileOutputStream(dest); FileChannel inChannel = fis.getChannel(); FileChannel outChannel = fos.getChannel()) {
                long sourceSize = inChannel.size();
                long bytesTransferred = inChannel.transferTo(0, sourceSize, outChannel);
                // force(true) writes content and metadata to storage before the lengths are
                // compared.
                outChannel.force(true);

                if (bytesTransferred != source.length()) {
                    PatchLog.e(TAG, "Transfer size mismatch: expected=" + source.length() + ", actual=" + bytesTransferred);
                    dest.delete();
                    return false;
                }
            }

            // 验证文件大小
            if (source.length() != dest.length()) {
                PatchLog.e(TAG, "File size mismatch after copy: src=" + source.length() + ", dest=" + dest.length());
                dest.delete();
                return false;
            }

            return true;
        } catch (IOException e) {
            PatchLog.e(TAG, "Failed to copy file with NIO: " + source.getAbsolutePath() + " to " + dest.getAbsolutePath(), e);
            if (dest.exists()) {
                dest.delete();
            }
            return false;
        }
    }

    /**
     * Mirrors a tree depth-first and stops at the first file that fails to copy, leaving what was
     * already copied in place. A directory whose listing is null is copied as an empty directory.
     */
    public static boolean copyFileOrDir(File src, File dest) {
        if (src.isDirectory()) {
            dest.mkdirs();
            File[] files = src.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!copyFileOrDir(file, new File(dest, file.getName()))) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return copyFileNIO(src, dest);
        }
    }

    /**
     * Children are deleted before their parent, since File.delete fails on a non-empty directory.
     * Results of delete are ignored, so failures leave files behind silently.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    /**
     * For example, version "2" gives <filesDir>/sdkfix/2. The directory is not created here.
     */
    public static String getPatchDir(Context context, String version) {
        return context.getFilesDir().getAbsolutePath() + "/sdkfix/" + version;
    }

    /**
     * Returns null when metadata.json is missing or PatchMeta.loadFromFile throws an IOException;
     * other exceptions reach the caller.
     */
    static PatchMeta loadMetaData(File patchDir) {
        File metaDataFile = new File(patchDir, "metadata.json");
        if (metaDataFile.exists()) {
            try {
                return PatchMeta.loadFromFile(metaDataFile);
            } catch (IOException e) {
                PatchLog.e(TAG, "Failed to load metadata", e);
            }
        }
        return null;
    }

}
