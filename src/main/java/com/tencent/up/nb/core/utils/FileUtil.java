package com.tencent.up.nb.core.utils;

import android.content.Context;

import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.sdkfix.impl.PatchUtil;
import com.tencent.up.nb.core.resdownload.ResManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the NB bundles.
 */
public class FileUtil {
    public static boolean fileIsExists(String path) {
        return new File(path).exists();
    }

    /**
     * The local copy of [fileName] under the bundles of [pathId]; a bundle's unzipped folder is
     * named by the md5 of its url.
     */
    public static String getLocalFilePath(String pathId, String fileName) {
        return ResManager.getInstance().getLocalResPath(ResManager.TYPE_JSBUNDLE, pathId) + fileName;
    }

    /**
     * The unzipped folder of the current session's bundle, which holds the page's own files; ""
     * without a session.
     */
    public static String getLocalNBPackagePath() {
        Session session = Sessions.get("current_session");
        if (session == null) {
            return "";
        }
        String pathId = session.pathId();
        return getLocalFilePath(pathId, ResManager.getInstance().getLocalResMD5(ResManager.TYPE_JSBUNDLE, pathId));
    }

    /**
     * Copies the asset [assetPath] to [destPath]; null when there is no such asset.
     */
    public static File copyAssetesFiles2SD(Context context, String assetPath, String destPath) {
        File dest = new File(destPath);
        dest.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetPath); OutputStream out = new FileOutputStream(dest)) {
            GZipUtil.copy(in, out);
            return dest;
        } catch (IOException e) {
            dest.delete();
            return null;
        }
    }

    /**
     * Copies the file [srcPath] to [destPath]; null when it cannot be copied.
     */
    public static File copyFiles2SD(Context context, String srcPath, String destPath) {
        return PatchUtil.copyFileNIO(new File(srcPath), new File(destPath)) ? new File(destPath) : null;
    }
}
