/*
 * Fetches the skin archive and can update it with a patch. getUpdateCfg reads the full skin
 * config; when that config holds a nested patch object and the checks in shouldUsePatch pass, it
 * returns the patch object instead and records the choice in the shouldUsePatch field. FileFetcher
 * reads that field through shouldUsePatch() to download and apply the patch instead of comparing
 * versions, so getUpdateCfg must run before either read, as it does in start.
 */
package com.tencent.estv.livesdk.pluginproc.download;

import com.tencent.estv.livesdk.pluginproc.InitData;
import com.tencent.estv.livesdk.pluginproc.bean.ConfigKey;
import com.tencent.estv.livesdk.utils.ESTUtil;
import com.tencent.estv.livesdk.utils.FilePath;
import com.tencent.estv.ves.utils.StringUtils;
import com.tencent.tga.tlog.TLog;

import java.io.File;

import org.json.JSONObject;

public class SkinFileFetcher extends FileFetcher {

    private static final String TAG = "livesdk_SkinFetcher";

    /**
     * Cleared at the start of getUpdateCfg and set when it reaches the patch decision. An early
     * return (no config, no patch object, an exception) leaves it false, which start and the
     * download callback then read.
     */
    private boolean shouldUsePatch = false;

    @Override
    long getFileVersion(File localFile) {
        return ESTUtil.getSkinVersion(localFile);
    }

    @Override
    String getUpdateCfg(boolean forceReDownload, long localVer) {
        shouldUsePatch = false;
        try {
            InitData initData = InitData.getInstance();

            String fullCfg = ESTUtil.getCfg(initData.authInfo, ConfigKey.SKIN_UPDATE_CFG);
            TLog.d(TAG, "getUpdateCfg begin forceUseFull:" + forceReDownload + ", fullCfg:" + fullCfg);

            if (StringUtils.isNullOrEmpty(fullCfg)) {
                TLog.e(TAG, "getUpdateCfg fail. because fullCfg is null or empty");
                return "";
            }
            JSONObject fullCfgJson = new JSONObject(fullCfg);
            // The patch config sits inside the full config under the key patch and carries its own
            // ver. Without it the full config is returned and no patch is used.
            JSONObject patchCfgJson = fullCfgJson.optJSONObject("patch");
            if (patchCfgJson == null) {
                TLog.w(TAG, "getUpdateCfg use full skin. because patch field is empty");
                return fullCfg;
            }

            // A missing ver field reads as 0.
            long fullNetVer = fullCfgJson.optLong("ver", 0);
            long patchNetVer = patchCfgJson.optLong("ver", 0);
            shouldUsePatch = shouldUsePatch(forceReDownload, fullNetVer, localVer, patchNetVer, initData);
            if (shouldUsePatch) {
                TLog.w(TAG, "getUpdateCfg use patch skin");
                return patchCfgJson.toString();
            }

            TLog.w(TAG, "getUpdateCfg use full skin");
            return fullCfg;

        } catch (Exception e) {
            // Any parse error ends in an empty string, which start reports as
            // FETCH_FAIL_TYPE_CONFIG.
            TLog.e(TAG, "getUpdateCfg error:" + e.getMessage());
            return "";
        }
    }

    @Override
    File localFile() {
        return FilePath.FILE_SKIN;
    }

    @Override
    String fromGameFilePath() {
        return InitData.getInstance().initParamBean.skinPath;
    }

    @Override
    String fileName() {
        return "est-skin-live.zip";
    }

    @Override
    boolean shouldUsePatch() {
        return shouldUsePatch;
    }

    /**
     * The checks run in order, and the first one that fails picks the full file: the switch is on,
     * the local file exists, the download is not forced, the full version differs from the local
     * one, and the patch ver equals the local version. E.g. with localVer 6 and full ver 7, patch
     * ver 6 gives the patch and patch ver 5 gives the full file.
     */
    private boolean shouldUsePatch(boolean forceUseFull, long fullNetVer, long localVer, long patchNetVer, InitData initData) {
        boolean patchSwitch = ESTUtil.getSwitch(initData.authInfo, ConfigKey.SKIN_PATCH_SWITCH);
        if (!patchSwitch) {
            TLog.d(TAG, "use full skin. because patchSwitch is not open");
            return false;
        }

        File localFile = localFile();
        if (!localFile.exists()) {
            TLog.d(TAG, "use full skin. because localFile is not exist");
            return false;
        }

        if (forceUseFull) {
            TLog.d(TAG, "use full skin. because forceUseFull is true");
            return false;
        }

        // With equal versions the full config is returned, and start then finds netVer <= localVer
        // and reports the local file without downloading.
        if (fullNetVer == localVer) {
            TLog.d(TAG, "use full skin. because fullVer == localVer:" + fullNetVer);
            return false;
        }

        if (patchNetVer != localVer) {
            TLog.d(TAG, "use full skin. because patchVer != localVer. patchVer:" + patchNetVer + ", localVer:" + localVer);
            return false;
        }

        TLog.i(TAG, "use skin patch~");
        return true;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
