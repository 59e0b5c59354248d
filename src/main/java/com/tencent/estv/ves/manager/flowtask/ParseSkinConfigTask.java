/*
 * Reads the skin package's app_config.json into the shared InitData so later flow tasks can use
 * it. process checks that initData.skinFilePath exists. loadAppConfig then copies that one entry
 * out of the zip into FilePath.DIR_TMP and reads it back as UTF-8 text. A non-empty result is
 * stored in initData.appConfig and the flow advances with dispatcher.next(). A missing file, an
 * empty config and an exception all end in the same SKIN_PARSE_FAILED error.
 */
package com.tencent.estv.ves.manager.flowtask;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.estv.ves.host.flowTaskLib.FlowTask;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskResult;
import com.tencent.estv.ves.manager.InitData;
import com.tencent.estv.ves.utils.FilePath;
import com.tencent.estv.ves.utils.FileUtils;
import com.tencent.estv.ves.utils.L;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ParseSkinConfigTask extends FlowTask<InitData> {
    private static final String TAG = "vessdk_ParsePlugin";

    private final Context context;

    public ParseSkinConfigTask(Context context) {
        this.context = context;
    }

    @Override
    public void process(InitData initData, FlowTaskDispatcher<InitData> dispatcher) {

        L.d(TAG, "ParsePluginInfoTask start...");

        final long start = System.currentTimeMillis();

        try {

            File skinFilePath = initData.skinFilePath;
            // A null skinFilePath throws here, and the catch below reports it with the same error
            // code as a missing file.
            if (skinFilePath.exists()) {

                String appConfig = loadAppConfig(FilePath.DIR_TMP, skinFilePath);
                // loadAppConfig turns an IOException into "", so an unreadable entry and an empty
                // config file both take this error path.
                if (TextUtils.isEmpty(appConfig)) {
                    dispatcher.error(FlowTaskResult.ErrCode.SKIN_PARSE_FAILED.getValue(), "parse Plugin info error");
                } else {

                    final long end = System.currentTimeMillis();

                    L.d(TAG, "ParsePluginInfoTask end, cost = " + (end-start));

                    initData.appConfig = appConfig;
                    dispatcher.next();

                }
            } else {
                dispatcher.error(FlowTaskResult.ErrCode.SKIN_PARSE_FAILED.getValue(), "parse Plugin info error");
            }
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.error(FlowTaskResult.ErrCode.SKIN_PARSE_FAILED.getValue(), "parse Plugin info error");
        }
    }

    /**
     * Writes the bundled asset est-skin-ves.zip to libraryDir and turns a false result from
     * FileUtils.writeFileFromIS into an IOException, so a caller only has to handle the exception.
     */
    private void copyFromAssets(Context context, File libraryDir) throws IOException {
        InputStream open = context.getAssets().open("est-skin-ves.zip");
        boolean b = FileUtils.writeFileFromIS(
                libraryDir,
                open,
                false
        );

        if (!b) {
            throw new IOException();
        }
    }

    private String loadAppConfig(File parentDir, File jarFile) {
        try {
            // The extracted file keeps its entry name inside parentDir, so the read below must
            // open parentDir/app_config.json under exactly that name.
            FileUtils.copyFileFormZip(jarFile, "app_config.json", parentDir);
            String appConfig = FileUtils.readFile2String(new File(parentDir, "app_config.json"), "UTF-8");
            L.d(TAG, "appConfig:" + appConfig);
            return appConfig;
        } catch (IOException e) {
            e.printStackTrace();
        }


        return "";
    }
}
