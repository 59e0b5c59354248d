/*
 * Holds the SDK's on-disk layout under the app's private files directory. init must be called
 * before the File fields are used. It builds and creates a per-version root, resets the temporary
 * directory, and points the plugin and skin archive files inside that root.
 */
package com.tencent.estv.ves.utils;

import android.content.Context;

import java.io.File;

/*
    FilePath.java
    工具类
*/

public class FilePath {

    public static File DIR_ROOT; //文件夹估计是 .../files/ves/estv-xxxxxx
    public static File DIR_TMP; //存储临时文件的目录

    public static final String FILE_VES_PLUGIN_NAME = "estvves-plugin.zip"; //主插件压缩包名称
    public static File FILE_VES_PLUGIN; //主插件压缩包下载后的创建文件

    public static final String PLUGIN_CONFIG = "config.json"; //主插件的版本号文件的名称

    public static final String PLUGIN_SKIN_NAME = "est-skin-ves.zip"; //皮肤的压缩包最终写入的名称
    public static File FILE_SKIN; // 皮肤插件压缩包下载后的创建文件


    public static final String PLUGIN_SKIN_NAME_PATCHED = "est-skin-ves-patched.zip"; //本地补丁的名称
    public static final String PLUGIN_SKIN_CONFIG = "app_config.json"; //皮肤插件的版本号文件的名称

    private static final String VES_DIR_NAME = "ves";

    public static void init(Context context, String version) {
        // A separate root per version string keeps one SDK version's archives from being reused by
        // another; version "1.2" gives ves/estv-1.2.
        DIR_ROOT = new File(context.getFilesDir(), VES_DIR_NAME + "/estv-" + version);
        if (!DIR_ROOT.exists()) {
            DIR_ROOT.mkdirs();
        }
        initTmp(context);
        FILE_VES_PLUGIN = new File(DIR_ROOT, FILE_VES_PLUGIN_NAME);
        FILE_SKIN = new File(DIR_ROOT, PLUGIN_SKIN_NAME);
    }

    /**
     * The tmp directory is shared by all versions and emptied on each call, so its contents last
     * only until the next init. mkdir creates only the last level, so the ves parent must already
     * exist, which init ensures by creating DIR_ROOT first.
     */
    public static void initTmp(Context context) {
        DIR_TMP = new File(context.getFilesDir(), VES_DIR_NAME + "/estv-tmp");
        if(DIR_TMP.exists()) {
            FileUtils.deleteDir(DIR_TMP);
        }
        DIR_TMP.mkdir();
    }
}
