/*
 * Unpacks the skin zip into its own directory under FilePath.DIR_ROOT and loads its
 * app_config.json. process names the directory from the first ten characters of the zip's SHA-256
 * string, clears any old copy, unzips and reads the config. It then stores the text in
 * initData.appConfig and repoints initData.skinFilePath at the unpacked directory before
 * dispatcher.next(). A missing zip, an empty config and any exception each map to their own error
 * code.
 */
package com.tencent.estv.ves.manager.flowtask;

import android.text.TextUtils;

import com.tencent.estv.ves.host.flowTaskLib.FlowTask;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskResult;
import com.tencent.estv.ves.manager.InitData;
import com.tencent.estv.ves.utils.FilePath;
import com.tencent.estv.ves.utils.FileUtils;
import com.tencent.estv.ves.utils.L;

import java.io.File;

/**
 *
 * 1, 检测皮肤文件是否存在
 * 2, 读取app_config.json
 * 3, 把解压出来的皮肤文件夹命名为 v_skin_ + skin文件SHA-256值的前10位
 *
 *
 */
public class SkinUnZipTask extends FlowTask<InitData> {

    private static final String TAG = "vessdk_SkinUnZipTask";

    @Override
    public void process(InitData initData, FlowTaskDispatcher<InitData> dispatcher) {
        L.d(TAG, "SkinUnZipTask start...");

        final long start = System.currentTimeMillis();

        try {

            File skinFilePath = initData.skinFilePath;
            if (!skinFilePath.exists()) {
                L.e(TAG,"skin file is not exist:" + skinFilePath.getPath());
                dispatcher.error(FlowTaskResult.ErrCode.SKIN_FILE_NOT_EXIST.getValue(), "skin file not exist");
            } else {

                // Identical skin content always gives the same directory name. For example, a
                // digest string starting ab12cd34ef maps to v_skin_ab12cd34ef. A string shorter
                // than ten characters throws and lands in the catch.
                String skinHash = FileUtils.getFileHash256ToString(skinFilePath).substring(0,10);

                File skinPath = new File(FilePath.DIR_ROOT, "v_skin_" + skinHash);
                File appConfigFile = new File(skinPath, "app_config.json");

                // Deleting first keeps files from an earlier unzip of the same skin out of the new
                // copy.
                if(skinPath.exists()) {
                    FileUtils.deleteDir(skinPath);
                }

                skinPath.mkdir();

                // 解压 skin zip文件到 skinPath
                FileUtils.unZip(skinFilePath.getPath(),skinPath.getPath());

                // The file is read from the unpacked directory, so the zip must hold
                // app_config.json at its top level.
                String appConfig = loadAppConfig(appConfigFile);

                if (TextUtils.isEmpty(appConfig)) {
                    L.e(TAG,"appConfigFile.exist:" + appConfigFile.exists() + ", path:" + appConfigFile.getPath());
                    dispatcher.error(FlowTaskResult.ErrCode.READ_APP_CONFIG_FAILED.getValue(), "read appConfig error");
                } else {

                    final long end = System.currentTimeMillis();

                    initData.appConfig = appConfig;
                    // From here on skinFilePath names the unpacked directory rather than the zip,
                    // so later readers of this field get a directory.
                    initData.skinFilePath = skinPath;
                    L.d(TAG, "SkinUnZipTask end, cost:" + (end-start) + " ms, skinFilePath:" + initData.skinFilePath);

                    dispatcher.next();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.error(FlowTaskResult.ErrCode.PARSE_SKIN_INFO_FAILED.getValue(), "parse skin info error");
        }

    }

    /**
     * Returns "" when reading throws. The caller's TextUtils.isEmpty check treats that and a null
     * result alike.
     */
    private String loadAppConfig(File configFile) {

        String appConfig ="";
        try {
            appConfig = FileUtils.readFile2String(configFile, "UTF-8");
            L.d(TAG, "appConfig:" + appConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appConfig;
    }

}
