/*
 * Builds and prepares app storage paths from the Context that AppContexts.host finds, and deletes
 * file trees. Paths under the partition id ("game" until setPatitionId changes it) go to external
 * app storage when the medium is mounted, and to internal storage otherwise. The path methods
 * return null when no host Context is found.
 */
package com.tencent.grobot.api.system;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tencent.grobot.api.common.ApiLog;

import java.io.File;

/**
 * File utility methods.<br>
 * 文件工具类。
 */
@SuppressWarnings("unused")
public class Files {

    private final static String TAG = "Files";

    private static String mPatitionId = "game";

    private Files() {
    }

    /**
     * Delete the pathname recursively.<br>
     * 递归删除文件。
     *
     * @param fileOrDirectory The pathname to be deleted.
     */
    public static void deleteRecursive(@NonNull File fileOrDirectory) {
        // Children are deleted first because a directory can only be removed once empty; the
        // method reports no failures to its caller.
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (null != children) {
                for (File file : children) {
                    deleteRecursive(file);
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * 获取内部存储的路径
     */
    public static String getInnerFilesDir(String subFolder) {
        String path;
        Context conxtex = AppContexts.host();
        if (null == conxtex){
            ApiLog.e(TAG, "getInnerFilesDir, context is null");
            return null;
        }
        path = conxtex.getFilesDir().getAbsolutePath() + File.separator + subFolder;
        File outPath = new File(path);
        // A plain file holding the folder's name is removed so the directory can be created in its
        // place.
        if (outPath.exists()) {
            // 路径有文件存在，但不是文件夹，需要删除文件并创建文件夹；
            if (!outPath.isDirectory()) {
                deleteRecursive(outPath);
                outPath.mkdirs();
            }
        } else {
            // create new; 创建新的文本存储文件夹
            outPath.mkdirs();
        }
        return path;
    }

    public static String getNBPath() {
        return getPathRootDir("/nb/");
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private static String getPathRootDir(String DIR) {
        Context conxtex = AppContexts.host();
        if (conxtex == null) {
            return null;
        }

        String path = null;
        // If external storage is mounted but getExternalFilesDir returns null, the path stays
        // null; there is no fallback to internal storage. With partition "game" and DIR "/nb/" the
        // result is <dir>/game/nb/, and that directory is not created here.
        if (isSDCardExistAndCanWrite()) {
            File file = conxtex.getExternalFilesDir(null);
            if (file != null) {
                path = file.getAbsolutePath() + File.separator + mPatitionId + DIR;
            }
        } else {
            path = conxtex.getFilesDir().getAbsolutePath() + File.separator + mPatitionId + DIR;
        }
        return path;
    }

    public static boolean isSDCardExistAndCanWrite() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 设置存储目录的分区id，仅在当前分区id为空或为默认值 game 时生效
     * @param patition : 分区id
     */
    public static void setPatitionId(String patition) {
        // Only the first change away from the default sticks: setPatitionId("a") then
        // setPatitionId("b") leaves "a".
        if (TextUtils.isEmpty(mPatitionId) || "game".equals(mPatitionId)) {
            mPatitionId = patition;
        }
    }
}
