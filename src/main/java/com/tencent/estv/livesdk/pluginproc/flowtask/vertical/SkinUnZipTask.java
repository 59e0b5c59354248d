/*
 * Extracts the skin archive named by InitData.skinFilePath into a fresh directory under
 * FilePath.DIR_ROOT and reads app_config.json from it. It then rewrites InitData so that
 * skinFilePath points at the extracted directory and appConfig holds the file text. A missing
 * archive, an empty config or a thrown exception ends the flow with dispatcher.error(), and only a
 * full success calls next().
 */
package com.tencent.estv.livesdk.pluginproc.flowtask.vertical;

import android.text.TextUtils;

import com.tencent.estv.host.flowTaskLib.FlowTask;
import com.tencent.estv.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.livesdk.utils.FilePath;
import com.tencent.estv.ves.utils.FileUtils;
import com.tencent.tga.tlog.TLog;

import java.io.File;

public class SkinUnZipTask extends FlowTask<InitData> {
    private final static String TAG = "livesdk_SkinUnZipTask";

    /**
     * Returns an empty string when reading fails for any reason, so a missing file and an empty
     * file look the same to process().
     */
    private String loadAppConfig(File configFile) {
        String appConfig = "";
        try {
            appConfig = FileUtils.readFile2String(configFile, "UTF-8");
            TLog.d(TAG, "appConfig:" + appConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appConfig;
    }

    @Override
    public void process(InitData data, FlowTaskDispatcher<InitData> dispatcher) {
        TLog.d(TAG,"SkinUnZipTask start...");
        long processStart = System.currentTimeMillis();
        try {
            File skinFile = data.skinFilePath;
            if (!skinFile.exists()) {
                TLog.e(TAG, "skin unzip task fail. skinFile is not exist:" + skinFile.getPath());
                dispatcher.error("skin file is not exist");
                return;
            }
            String md5 = FileUtils.getFileHash256ToString(skinFile);
            // The directory name comes from the first ten characters of the archive's hash, so the
            // same archive always maps to the same directory. A hash string shorter than ten
            // characters throws here and ends up in the catch.
            String cutMd5 = md5.substring(0, 10);

            File unzipFile = new File(FilePath.DIR_ROOT, "v_skin_" + cutMd5);
            File configFile = new File(unzipFile, "app_config.json");
            // Deleting first means no file left from an earlier extraction survives next to the
            // new contents.
            if (unzipFile.exists()) { //如果本地存在则直接清除掉，重新解压
                FileUtils.deleteDir(unzipFile);
            }
            unzipFile.mkdir();

            FileUtils.unZip(skinFile.getPath(), unzipFile.getPath());

            String appConfig = loadAppConfig(configFile);
            if (TextUtils.isEmpty(appConfig)) {
                TLog.e(TAG, "appConfigFile.exist:" + configFile.exists() + ", path:" + configFile.getPath());
                dispatcher.error("read appConfig error");
                return;
            }

            //更新最新的数据
            data.appConfig = appConfig;
            // Later tasks receive the extracted directory in skinFilePath instead of the archive.
            data.skinFilePath = unzipFile;
            long processEnd = System.currentTimeMillis();
            TLog.d(TAG,"SkinUnZipTask end, cost:"+(processEnd-processStart)+" ms, skinFilePath:" + data.skinFilePath);
            dispatcher.next();
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.error("parse skin info error");
        }
    }
}
