/*
 * Holds the plugin's file locations as static fields that stay null until init runs, and roots
 * them in a directory under the app's files dir that is specific to one key hash.
 */
package com.tencent.estv.livesdk.utils;

import android.content.Context;

import com.tencent.estv.ves.utils.FileUtils;

import java.io.File;

public class FilePath {

    public final static String FILE_PLUGIN_NAME = "estv-plugin.zip";
    public final static String PLUGIN_CONFIG = "config.json";

    public final static String PLUGIN_SKIN_NAME = "est-skin-live.zip";
    public final static String PLUGIN_SKIN_NAME_PATCHED = "est-skin-live-patched.zip";
    public final static String PLUGIN_SKIN_CONFIG = "app_config.json";

    private final static String LIVE_DIR_NAME = "live";

    /**
     * Scratch directory shared by the version readers; initTmp empties it each time it runs.
     */
    public static File DIR_TMP;
    public static File DIR_ROOT;
    public static File FILE_PLUGIN;
    public static File FILE_SKIN;

    public static void init(Context context, String publicKeyHash) {
        // The directory name includes publicKeyHash, so each hash gets its own plugin and skin
        // files. Example: hash ab12 gives files/live/estv-ab12.
        DIR_ROOT = new File(context.getFilesDir(), LIVE_DIR_NAME + "/estv-" + publicKeyHash);
        if (!DIR_ROOT.exists()) {
            DIR_ROOT.mkdirs();
        }

        // Runs after DIR_ROOT has been created, so the live parent directory already exists for
        // initTmp's single-level mkdir.
        initTmp(context);

        FILE_PLUGIN = new File(DIR_ROOT, FILE_PLUGIN_NAME);
        FILE_SKIN = new File(DIR_ROOT, PLUGIN_SKIN_NAME);
    }

    public static void initTmp(Context context) {
        DIR_TMP = new File(context.getFilesDir(), LIVE_DIR_NAME + "/estv-tmp");
        // Deleting and recreating the directory wipes anything extracted earlier, so a file read
        // from DIR_TMP is valid only until the next initTmp call.
        if (DIR_TMP.exists()) {
            FileUtils.deleteDir(DIR_TMP);
        }
        DIR_TMP.mkdir();
    }
}
