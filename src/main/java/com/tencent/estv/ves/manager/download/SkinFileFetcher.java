/*
 * Fetches the skin zip and chooses between a full download and a patch download. getUpdateCfg
 * reads the full skin entry. When that entry has a nested "patch" object and every check in the
 * private shouldUsePatch passes, it returns the patch object and sets the flag that the inherited
 * shouldUsePatch() reports. FileFetcher then merges the downloaded patch into the local file. The
 * flag is reset on each getUpdateCfg call, so it describes only the latest call.
 */
package com.tencent.estv.ves.manager.download;

import com.tencent.estv.ves.manager.InitData;
import com.tencent.estv.ves.manager.bean.ConfigKey;
import com.tencent.estv.ves.utils.ESTUtil;
import com.tencent.estv.ves.utils.FilePath;
import com.tencent.estv.ves.utils.L;
import com.tencent.estv.ves.utils.StringUtils;

import java.io.File;

import org.json.JSONObject;

public class SkinFileFetcher extends FileFetcher {
    private static final String TAG = "vessdk_SkinFetcher";

    /**
     * Written only by getUpdateCfg and read by FileFetcher after it, so that call order must be
     * kept.
     */
    private boolean shouldUsePatch = false;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    boolean shouldUsePatch() {
        return shouldUsePatch;//在getUpdateCfg中判断是否要使用补丁包
    }

    /**
     * @param forceUseFull 是否强制使用完整包
     * @param localVersion 本地文件版本
     * @return 完整包配置，或者 完整包配置中的patch配置；失败返回空字符串
     *
     * 1：从配置中心获取全量包的配置
     * 2：全量包配置里没有patch字段，走全量下载
     * 3：否则按shouldUsePatch规则决定返回patch配置还是全量配置
     */
    @Override
    String getUpdateCfg(boolean forceUseFull, long localVersion) {
        // Reset first so that every early return and the catch leave the full path selected.
        shouldUsePatch = false;
        try {
            InitData setDT = InitData.getInstance();
            String fullCfg = ESTUtil.getCfg(setDT.authInfo, ConfigKey.SKIN_UPDATE_CFG);
            L.d(TAG, "getUpdateCfg begin forceUseFull:" + forceUseFull + ", fullCfg:" + fullCfg);
            if (StringUtils.isNullOrEmpty(fullCfg)) {
                L.e(TAG, "getUpdateCfg fail. because fullCfg is null or empty");
                return "";
            }
            JSONObject fullObj = new JSONObject(fullCfg);
            // Null when "patch" is absent or is not an object, which means a full download.
            JSONObject patchObj = fullObj.optJSONObject("patch");
            if (patchObj == null) {
                L.d(TAG, "getUpdateCfg use full skin. because patch field is empty");
                return fullCfg;
            }

            // A missing "ver" reads as 0 here.
            long fullNetVersion = fullObj.optLong("ver", 0);
            long patchNetVersion = patchObj.optLong("ver", 0);
            shouldUsePatch = shouldUsePatch(forceUseFull, fullNetVersion, localVersion, patchNetVersion, setDT);
            if (shouldUsePatch) {
                L.w(TAG, "getUpdateCfg use patch skin");
                // The patch object's own url, hash and ver become the entry that FileFetcher
                // downloads.
                return patchObj.toString();
            }

            L.d(TAG, "getUpdateCfg use full skin");
            return fullCfg;
        } catch (Exception e) {
            L.e(TAG, "getUpdateCfg error:" + e.getMessage());
            return "";
        }
    }

    @Override
    File localFile() {
        return FilePath.FILE_SKIN;
    }

    /**
     * 判断是否使用patch拉取方式。只有补丁开关打开、本地文件存在、未强制使用完整包、
     * 完整包版本与本地版本不同，且补丁包的版本等于本地版本时，才用patch拉取方式
     * @return 走patch拉取返回true，其他的情况下返回false 走全量拉取方式
     */
    private boolean shouldUsePatch(boolean isForceFull, long fullNetVersion, long localVersion, long patchNetVersion, InitData setDT) {
        // Checks run in order and the first failing one picks the full package.
        boolean patchSwitch = ESTUtil.getSwitch(setDT.authInfo, ConfigKey.SKIN_PATCH_SWITCH);//皮肤墙补丁包总开关
        if (!patchSwitch) {
            L.d(TAG, "use full skin. because patchSwitch is not open");
            return false;
        }
        // A patch needs the existing local file as its base.
        if (!localFile().exists()) {
            L.d(TAG, "use full skin. because localFile is not exist");
            return false;
        }
        if (isForceFull) {
            L.d(TAG, "use full skin. because forceUseFull is true");
            return false;
        }
        // Example: with local 3, full 3 gives false; full 4 with patch 3 gives true; full 4 with
        // patch 2 gives false.
        if (fullNetVersion == localVersion) {
            L.d(TAG, "use full skin. because fullVer == localVer:" + fullNetVersion);
            return false;
        }
        if (patchNetVersion != localVersion) {
            L.d(TAG, "use full skin. because patchVer != localVer. patchVer:" + patchNetVersion + ", localVer:" + localVersion);
            return false;
        }
        L.i(TAG, "use skin patch~");
        return true;
    }

    @Override
    String fileName() {
        return "est-skin-ves.zip";
    }

    @Override
    String fromGameFilePath() {
        return InitData.getInstance().initParamBean.skinPath;
    }

    @Override
    long getFileVersion(File localFile) {
        return ESTUtil.getSkinVersion(localFile);
    }
}
